/*
 * Starts the playlist manager service with load, expand, save and cancel intents, and reads its
 * answers as local broadcasts together with the status it records. A receiver registered in setUp
 * collects every broadcast. await pumps the main looper, where those broadcasts are delivered,
 * until the wanted action appears. The current playlist is static, so each test clears it first.
 */
package com.dalrevik.chilat.sa;

import static com.dalrevik.chilat.sa.Audio447436_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist manager driven by the intents the activity sends, answering with local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class Audio447436_PlaylistManagerTest {

	private static final String FILE = "Audio447436_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private ServiceController<Audio447436_PlaylistManager> controller;
	private int startId;

	@Before
	public void setUp() {
		// Cleared so that one test's playlist can't leak into the next.
		Audio447436_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(Audio447436_PlaylistManager.getActionPrefix() + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Created once per test, and every start below reuses this instance.
		controller = Robolectric.buildService(Audio447436_PlaylistManager.class).create();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void start(Intent intent) {
		// Each command gets a new start id: 1, 2 and so on.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private Intent intent(String action, long maxAge) {
		Intent intent = new Intent(Audio447436_PlaylistManager.getActionPrefix() + "action." + action);
		intent.putExtra(Audio447436_PlaylistManager.EXTRA_FILENAME, FILE);
		// A load compares the saved file's timestamp with this age in milliseconds.
		intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** Waits, idling the main looper, for the broadcast the worker thread sends last. */
	private Intent await(String broadcast) throws InterruptedException {
		String action = Audio447436_PlaylistManager.getActionPrefix() + "broadcast." + broadcast;
		// Up to 500 rounds of 10 ms, about five seconds. The whole list is scanned each round, so
		// a broadcast that arrived before an earlier await is still found.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			Thread.sleep(10);
		}
		fail("no " + broadcast + " in " + received);
		return null;
	}

	/**
	 * Writes a playlist with the given timestamp under FILE, so a later load sees a file of that
	 * age.
	 */
	private void saveFile(long timestamp) throws Exception {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "saved";
		builder.timestamp = timestamp;
		new Playlist.Loader(builder.build()).save(app, FILE);
	}

	private PlaylistStatus status() {
		return Audio447436_PlaylistManager.readStatus(app);
	}

	@Test
	public void loadWithoutAFileIsNotFound() throws Exception {
		// createLoadIntent builds the same load request the activity sends; with no file the
		// status is NOT_FOUND.
		start(Audio447436_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void expandSavesThePlaylistThatALaterLoadFindsFresh() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio447436/playlist_0";
		Audio447436_PlaylistManager.setCurrentPlaylist(builder.build());
		// Expands the empty current playlist from the track resource arrays and saves it. Because
		// await scans every broadcast received so far, SAVED and EXPANDED are found whichever came
		// first.
		Intent expand = intent("EXPAND", 0);
		expand.putExtra(Audio447436_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio447436_track_files);
		expand.putExtra(Audio447436_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio447436_track_titles);
		expand.putExtra(Audio447436_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio447436_track_descriptions);
		expand.putExtra(Audio447436_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio447436_track_types);
		expand.putExtra(Audio447436_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		start(expand);

		assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(Audio447436_PlaylistManager.EXTRA_FILENAME));
		assertEquals(builder.id, await("PLAYLIST_EXPANDED").getStringExtra(Audio447436_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio447436_PlaylistManager.getCurrentPlaylist();
		assertEquals(app.getResources().getStringArray(R.array.Audio447436_track_files).length, expanded.size());
		assertTrue(app.getFileStreamPath(FILE).exists());

		// Cleared so that the load must read the saved file. The file was written moments ago,
		// well inside one day, so it comes back FRESH with the same items.
		Audio447436_PlaylistManager.setCurrentPlaylist(null);
		start(intent("LOAD", DAY));
		assertEquals(builder.id, await("PLAYLIST_LOADED").getStringExtra(Audio447436_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(expanded.items, Audio447436_PlaylistManager.getCurrentPlaylist().items);
	}

	@Test
	public void loadOfAPlaylistOlderThanMaxAgeIsStale() throws Exception {
		// Two days old against a one-day limit, so the load refuses it and sets no playlist.
		saveFile(System.currentTimeMillis() - 2 * DAY);
		start(intent("LOAD", DAY));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));
		assertNull(Audio447436_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() throws Exception {
		// No current playlist is set, so there is nothing to save.
		start(intent("SAVE", 0));
		assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelTurnsTheNextLoadIntoCancelledLoading() throws Exception {
		// The file exists and is new, so the failure below comes from the preceding cancel, not
		// from a missing or stale file.
		saveFile(System.currentTimeMillis());
		start(intent("CANCEL", 0));
		start(intent("LOAD", 0));
		assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertNull(Audio447436_PlaylistManager.getCurrentPlaylist());
	}
}
