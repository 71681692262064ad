/*
 * Robolectric tests that start SetRingtoneService with an asset AudioItem and check the local
 * broadcast it sends back. setUp registers one receiver for the RINGTONE_SET and ERROR actions
 * that stores the latest broadcast in received. set() builds the start intent, clears received,
 * starts the service and idles the main looper until a broadcast arrives. The success test copies
 * three assets, one per ringtone type, and checks the copied bytes, the MediaStore row and the
 * system default. The failure test points the service at a missing asset folder.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private Application app;
	/**
	 * Written only by the receiver, which runs when the main looper is idled; set() resets it to
	 * null before each start so an earlier broadcast cannot end the wait.
	 */
	private Intent received;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dalrevik.chilat.sa.SetRingtoneService.ERROR");
		// An IntentFilter matches only if every category on the intent is in the filter, so
		// broadcasts that carry the default category are still delivered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received = intent;
			}
		}, filter);
	}

	/** Starts the service as the screen does and waits for its broadcast. */
	private Intent set(String file, String folder, int type) throws Exception {
		// ASSET type makes uri an asset file name; the title "Tone " + file is what the MediaStore
		// TITLE check later expects.
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = file;
		b.title = "Tone " + file;
		b.type = AudioItem.Type.ASSET;
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.dalrevik.chilat.sa.SetRingtoneService.AUDIO_ITEM", b.build());
		// The first test passes null here and the error test passes a folder with no such asset.
		intent.putExtra("com.dalrevik.chilat.sa.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_TYPE", type);
		received = null;
		// The broadcast may be sent from other work and posted to the main looper, so it is not
		// there yet when this call returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Waits at most 10 s: each pass idles the main looper so queued broadcasts reach the
		// receiver, then sleeps 10 ms to let other threads progress.
		long end = System.currentTimeMillis() + 10000;
		while (received == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A timeout fails here instead of handing null to the caller.
		assertNotNull(received);
		return received;
	}

	/**
	 * Reads the whole stream in 4 KB chunks and closes it even if a read throws, so an asset and
	 * its copy can be compared byte for byte.
	 */
	private static byte[] bytes(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Test
	public void copiesAddsAndSetsEachKindOfSound() throws Exception {
		// Each row holds the asset name, the RingtoneManager type, the expected Environment
		// folder, and the MediaStore flag column that must be 1.
		Object[][] kinds = {
				{"tone1.wav", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
				{"tone2.wav", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
				{"tone3.wav", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
		ContentResolver resolver = app.getContentResolver();
		for (Object[] kind : kinds) {
			String name = (String) kind[0];
			int type = (Integer) kind[1];
			Intent result = set(name, null, type);

			assertEquals("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_SET", result.getAction());
			Uri uri = Uri.parse(result.getStringExtra("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_URI"));
			assertArrayEquals(bytes(app.getAssets().open(name)), bytes(resolver.openInputStream(uri)));
			try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
					MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, (String) kind[3]}, null, null, null)) {
				assertTrue(c.moveToFirst());
				// RELATIVE_PATH carries slashes, such as "Ringtones/"; removing them leaves
				// "Ringtones", which equals DIRECTORY_RINGTONES.
				assertEquals(kind[2], c.getString(0).replace("/", ""));
				assertEquals("Tone " + name, c.getString(1));
				assertEquals("audio/x-wav", c.getString(2));
				assertEquals(1, c.getInt(3));
			}
			// Checked inside the loop, so each type's default must point at the sound copied for
			// that type.
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void missingAssetIsAnError() throws Exception {
		Intent result = set("tone1.wav", "no_such_folder", RingtoneManager.TYPE_ALARM);

		assertEquals("com.dalrevik.chilat.sa.SetRingtoneService.ERROR", result.getAction());
		assertNotNull(result.getStringExtra("com.dalrevik.chilat.sa.SetRingtoneService.ERROR_MESSAGE"));
		// No insert at all proves the failure is reported before any MediaStore row is made.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		// The alarm default stays unset, so a failed copy leaves the system setting untouched.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
