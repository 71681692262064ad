/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the
 * extras, calls setSound, and turns the returned uri, or any IOException or RuntimeException, into
 * a local broadcast. setSound picks the folder and the media-store flag from the type and builds
 * the entry's values. It then opens the source through open(), writes the file and inserts the
 * entry in an order that depends on the Android version, and only then sets the default.
 */
package com.dalrevik.chilat.sa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm: copies it (a bundled asset from
 * assets/[AUDIO_FOLDER/], else from its URL) into the shared Ringtones, Notifications or Alarms
 * folder as a media store entry of that kind, and sets it as the default for RINGTONE_TYPE.
 * Broadcasts RINGTONE_SET with the entry's content uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and action starts with the class's full name, so its keys cannot clash with
	 * those of other components.
	 */
	private static final String PREFIX = "com.dalrevik.chilat.sa.SetRingtoneService.";

	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to ringtone.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try {
			final Uri uri = setSound(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, ex.toString());
		}
		// A receiver's filter must list CATEGORY_DEFAULT to match, since every category on the
		// intent has to be in the filter.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies, adds and sets the track; returns its media store uri. */
	@SuppressWarnings("deprecation")
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		final String directory;
		final String kindColumn;
		// Any type other than notification or alarm, unknown values included, is handled as a
		// ringtone.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				kindColumn = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}

		// The file name is the last segment of the item's uri, for example "audio/tracks/song.mp3"
		// gives "song.mp3". It is used for the written file, the display name and the extension.
		final String fileName = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The extension is the text after the last dot, lower-cased, so "Song.MP3" is looked up as
		// "mp3". With no dot, lastIndexOf gives -1 and the whole name is looked up. An unknown
		// extension gives a null MIME type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
		values.put(kindColumn, true);

		final ContentResolver resolver = getContentResolver();
		final Uri uri;
		// The source is opened before the branch, so the finally closes it whichever branch runs,
		// even if that branch throws.
		final InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 the media store picks the file's path and refuses DATA: the
				// entry is made first and the track written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = insert(resolver, values);
				copy(in, resolver.openOutputStream(uri));
			} else {
				// Before Android 10 the file is written into the public folder first. The entry is
				// then inserted with DATA pointing at it, so it refers to a file that already
				// exists. The mkdirs result is ignored; if the folder cannot be made, the
				// FileOutputStream throws instead.
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				final File file = new File(dir, fileName);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = insert(resolver, values);
			}
		} finally {
			in.close();
		}

		// Runs only after the track is fully written and its entry exists, so the default never
		// points at a partial file.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	/**
	 * A null from insert is turned into an IOException, so it reaches the ERROR broadcast instead
	 * of failing later on a null uri.
	 */
	private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
		final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + values);
		}
		return uri;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset is looked up under the folder when one is given: folder "audio" with uri
			// "a.mp3" opens "audio/a.mp3". A null or empty folder uses the uri alone.
			final String fileName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(fileName);
		}
		return new URL(item.uri).openStream();
	}

	/** Copies in to out and closes out; the caller closes in. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// read reports how many bytes it filled, and only that many are written, so a short
			// last chunk does not copy stale bytes.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
