/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each job records its progress as a PlaylistStatus.
 * setStatus keeps that status both in a field and in private SharedPreferences, so static helpers
 * such as isLoadingOrExpanding can read it without the service instance. A load or expand leaves
 * its playlist in a static field, which a later expand or save reads. Expand and save therefore
 * fail unless a load, an earlier expand or setCurrentPlaylist has supplied a playlist. A cancel
 * intent is handled in onStartCommand on the main thread, which flags the running loader or
 * expander and then stops the service.
 */
package com.dalrevik.chilat.sa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447436_PlaylistManager extends IntentService {
/*
# PlaylistManager broadcast actions:
# com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_LOADED
#		data: {filename: String, playlistId: String}
#
# com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
#		data: {status: String, filename: String}
#
# com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_EXPANDED
#		data: {playlistId: String}
#
# com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_SAVED
#		data: {filename: String}
*/
	private static final String ACTION_PREFIX = "com.dalrevik.chilat.sa.Audio447436.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalrevik.chilat.sa.PlaylistManager.";
	private static final String STATUS_PREFS_NAME = "com.dalrevik.chilat.sa.Audio447436.PlaylistManager";

	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	protected static final String PREF_STATUS = "STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Once true it stays
	 * true for this service instance, so every later load or expand in the same instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives the service instance that set it. Load and expand replace it, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark these cancelled
	 * while the worker thread is using them. Each job replaces the loader or expander it uses, so
	 * these refer to the latest job's objects.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	
	
	public Audio447436_PlaylistManager() {
		super("Audio447436_PlaylistManager");
	}
	
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any stored copy is
	 * accepted. A load intent built without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio447436_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, found no file or
	 * found a copy that is too old. The status tells these cases apart, except for cancellation.
	 * Only a fresh result is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.Loader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from the moment the request started.
				// For example, with a one-day limit of 86,400,000 ms and a loader timestamp two
				// hours earlier, age is 7,200,000 ms and the playlist counts as FRESH.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; a
				// cancelled one leaves the status to the caller.
				if (playlistLoader.isCancelled()  ||  playlistLoader.state == Playlist.Loader.State.FAILED) {
					if (playlistLoader.state == Playlist.Loader.State.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = timeNow - playlistLoader.timestamp;
					// A limit of zero or less accepts any age. Otherwise a negative age, from a
					// timestamp later than timeNow, counts as STALE just like an age past the
					// limit.
					if (maxAgeInMilliSeconds <= 0  ||  ( age >= 0  &&  age <= maxAgeInMilliSeconds ) ) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);						
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
		
	}

	/**
	 * Returns UNKNOWN until a status has been stored. The stored text comes from status.name() in
	 * saveStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed save returns early, with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  !"".equals(filename)  ) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Loader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Every status change goes through here, so the field used by broadcasts and the stored copy
	 * read by readStatus stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened. The filename and playlistId extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(i);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, because every broadcast helper sends through this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load, and any pending or
		// running expansion, are marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.state == Playlist.Loader.State.PENDING  ||  playlistLoader.state == Playlist.Loader.State.RUNNING) {
					playlistLoader.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.Expander.State.PENDING  ||  playlistExpander.state == Playlist.Expander.State.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent lacks this extra. createLoadIntent passes 0,
				// which means no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null  &&  !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING.
					// This overrides whatever status loadPlaylist set.
					if (!cancelRequested  &&
								(playlistLoader == null || !playlistLoader.isCancelled())  &&
								(playlistExpander == null || !playlistExpander.isCancelled())
								) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist becomes the shared current playlist only on
								// this path, where it is broadcast as loaded.
								currentPlaylist = newPlaylist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is the current shared one. If there is none, the job ends
				// at once as ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpanding;
				String filename;
				Playlist resultPlaylist = null;
				if (playlist != null)
					playlistId = playlist.id;

				// Each of these ids must name a string array resource. A missing extra gives 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after expansion. A null filename does not,
				// and savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.Expander (playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the original playlist's description,
							// category, source and version.
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.source = playlist.source;
							playlistExpander.version = playlist.version;
							resultPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
						}
					}
				}
				
				// Cancellation is checked after expand returns. An expander cancelled mid-run
				// therefore gives CANCELLED_EXPANDING even if a result was built.
				if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (resultPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = resultPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
						
					}
					// Saving happens only after the expanded broadcast. savePlaylist then moves
					// the status from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(resultPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared. If none is shared, the save ends as
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker thread is still busy with an earlier job. The cancel intent is still queued
		// afterwards, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Loader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
