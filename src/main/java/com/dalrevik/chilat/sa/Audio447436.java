/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback by sending action intents to a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of the tracks. onStart binds both services and
 * registers three local broadcast receivers; onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds and unregisters, so service callbacks only reach the screen between
 * those two calls. Service broadcasts update the title, seek bar, time labels and play/pause
 * buttons, but only while the service's playlist is the same as this screen's. Context-menu groups
 * map to sound, share, track-info, cache and transport actions, and repeat and shuffle choices are
 * stored in shared preferences and pushed to both the local and the service playlist.
 */
package com.dalrevik.chilat.sa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click, item-click and context-menu listener, which is why refreshList
 * hands this instance to the PlaylistAdapter for three roles.
 */
public class Audio447436 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


  /**
   * Reconciles the cache service's per-item records with the files on disk and with the playback
   * state, off the UI thread. Its Boolean result tells onPostExecute whether any record changed
   * and the list must be redrawn. The activity field must be set before execute, as
   * cacheConnection does.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Audio447436 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {

        boolean changed = false;

        // Without a playlist or a bound cache service there is nothing to reconcile, and the task
        // reports false.
        if (activity.playlist != null && activity.audioCacheService != null) {

            final String state = Environment.getExternalStorageState();
            // A read-only mount counts as available here, because the checks below only test
            // whether cached files exist.
            final boolean storageAvailable =
                Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            // Network state matters only for handing QUEUED items to the downloader further down.
            final boolean networkAvailable = NetworkChecker.isConnected();

            // With a bound playback service the loop also keeps play states in line with the
            // service; the else branch at the bottom does only the file availability checks.
            if (activity.audioService != null) {

                final boolean playingThisPlaylist =
                    activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // Items of a playlist that is not playing are compared against an empty item.
                final AudioItem current;

                if (playingThisPlaylist) {

                    current = activity.audioService.getCurrentItem();

                } else {

                    current = AudioItem.empty();
                }

                final int count = activity.playlist.size();

                // isCancelled is checked on every pass, so the cancel(true) in onStop stops the
                // loop between items rather than mid-update.
                for (int i = 0; i < count && !isCancelled(); i++) {

                    final AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {

                        // The item uri is the cache key for every lookup and update in this
                        // iteration.
                        final String key = item.uri;

                        boolean isCurrent = false;

                        if (current != null && item.uri != null && current.uri != null) {

                            // Both uris go through AudioItem.normalizeUri and are compared without
                            // case, so two spellings that normalize alike count as the current
                            // item. A null uri on either side, or a null current item, leaves
                            // isCurrent false.
                            isCurrent =
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                        }

                        // If the file does not exist in the cache, we don't have anything to do.

                        if (activity.audioCacheService.isCached(key)) {

                            final CacheItem asset = activity.audioCacheService.getCacheItem(key);

                            // Internal cache entries are only ever marked unavailable by this
                            // task, when storage is missing or the file is gone; neither loop
                            // marks them available again.
                            if (asset.internal) {

                                if (!(storageAvailable && activity.isCachedFileAvailable(asset.fileName))) {

                                    activity.audioCacheService.setAvailable(key, false);

                                    changed = true;
                                }
                            } else if (asset.state == CacheItem.CacheState.DOWNLOADED) {

                                // A downloaded, non-internal entry is marked available when its
                                // file exists and is reset to NONE when it does not. Either way
                                // changed is set, so every such entry forces a list redraw.
                                if (storageAvailable && activity.isCachedFileAvailable(asset.fileName)) {

                                    activity.audioCacheService.setAvailable(key, true);

                                } else {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = asset.state;

                            // A QUEUED entry is handed to the downloader only while the network is
                            // up and the item is cacheable and not a live stream; otherwise it
                            // stays queued for a later pass.
                            if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && !item.type.isLiveStream()) {

                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrent)) {

                                // This item is no longer the one that is playing (or streaming).

                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // Update the state of the item that is currently playing

                        if (playingThisPlaylist && isCurrent) {

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other service state
                            // continue skips the item, leaving its record and the changed flag as
                            // they were.
                            CacheItem.CacheState playState;

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {

                                    playState = CacheItem.CacheState.STREAMING;

                                } else {

                                    playState = CacheItem.CacheState.PLAYING;
                                }

                            } else if (activity.audioService.isPaused()) {

                                playState = CacheItem.CacheState.PAUSED;

                            } else {

                                continue;
                            }

                            activity.audioCacheService.setItemStatus(key, playState);

                            changed = true;
                        }
                    }
                }
            } else {

                // Without a bound playback service only file availability is reconciled; PLAYING,
                // PAUSED and QUEUED records are left unchanged here.
                final int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {

                    final AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {

                        final String key = item.uri;

                        if (activity.audioCacheService.isCached(key)) {

                            final CacheItem asset = activity.audioCacheService.getCacheItem(key);

                            if (asset.internal) {

                                // An internal entry whose file is still present needs no update,
                                // so continue also skips setting changed.
                                if (storageAvailable && activity.isCachedFileAvailable(asset.fileName)) {

                                    continue;
                                }

                                activity.audioCacheService.setAvailable(key, false);

                            } else {

                                // A non-internal entry that is not DOWNLOADED is skipped entirely
                                // in this branch.
                                if (asset.state != CacheItem.CacheState.DOWNLOADED) {

                                    continue;
                                }

                                if (storageAvailable && activity.isCachedFileAvailable(asset.fileName)) {

                                    activity.audioCacheService.setAvailable(key, true);

                                } else {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
        }

        // The boolean is autoboxed into the Object result and cast back in onPostExecute.
        return changed;
    }

    @Override
    protected final void onCancelled() {
        // Note that onCancelled() is called instead of onPostExecute() if the task was cancelled.
    }

    @Override
    protected final void onPostExecute(final Object result) {

        // doInBackground returns a boxed boolean on every path, so this cast and the unboxing
        // below always see a non-null Boolean.
        final Boolean cacheActionPerformed = (Boolean) result;

        // The list is redrawn only when some record changed and the task was not cancelled;
        // without an attached adapter there is nothing to redraw.
        if (!isCancelled() && cacheActionPerformed && activity.recyclerView != null) {

            // Update the UI to reflect all cache-related actions now completed.

            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }
        }
    }
}

  private static boolean initialized = true;

  /**
   * One checker shared by all instances; isParentReachable delegates to it.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


  /**
   * Resource id of the app title, resolved once in onCreate while still -1; share actions use it
   * when a track gives nothing to describe.
   */
  int appTitleId = -1;
  /**
   * While a write-settings or permission prompt is open, pendingRequestCode holds the context-menu
   * group (1 ringtone, 2 notification, 3 alarm) and pendingRequestArg the track index. -1 in
   * either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Toast toast = null;
  /**
   * Both tints start as white with the top alpha bits masked: 0xFFFFFFFF & 0xDFFFFFFF gives
   * 0xDFFFFFFF, alpha 223 of 255, about 87% opacity. applyToolbarTheme replaces them from the
   * theme or palette swatch.
   */
  private int activeColor = Color.WHITE & 0xDFFFFFFF;
  private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
  private int toolbarColor;
  private AudioService audioService;
  /**
   * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
   * whose connection has not been reported; onStart binds only when both are false, and onStop
   * unbinds in either state.
   */
  private boolean serviceBound = false;


  private boolean serviceBinding = false;
  /**
   * Each context flag gates both adding its menu entry and handling its selection;
   * menuShareEnabled decides whether the options menu keeps its share item.
   */
  private boolean contextRingtoneEnabled = true;
  private boolean contextNotificationEnabled = true;
  private boolean contextAlarmEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean menuShareEnabled = true;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * A new task is created each time the cache service connects and is cancelled in onStop.
   */
  private Audio447436.CacheSyncTask cacheTask;

  /**
   * Toggled by the blink timer's task to flash the elapsed time while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the thread that constructs the activity, and used to post dialog removal and the
   * track info display back to it.
   */
  private final Handler handler = new Handler();

  /**
   * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism: preparing the progress
   * dialog starts a metadata fetch, and the info dialog shows its result.
   */
  static final int TRACK_INFO_DIALOG = 2;
  static final int TRACK_INFO_PROGRESS_DIALOG = 3;

  private int lastRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is reset to -1
   * after refreshList or the playback connection tries it once.
   */
  private int autoPlayTrack = -1;

  private View trackInfoView;
  private Dialog trackInfoDialog;
  /**
   * Text and scroll offset of the track info dialog are kept in fields so onSaveInstanceState can
   * carry them across recreation and onPrepareDialog can refill the views.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  @SuppressWarnings("FieldCanBeLocal")
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose metadata is being fetched; it is non-null while the progress dialog is pending
   * and is saved so a recreated activity starts the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata fetch. Every listener callback acts only while this is set, so nulling it
   * drops any result that arrives later.
   */
  TrackInfoTask metadataTask;
  /**
   * Holds error.html from the last failed page parse; hasChangedHtml compares a stream uri against
   * it. Marked volatile because it is written from the metadata listener and read when preparing
   * dialogs.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable says the list comes from the playlist manager service rather
   * than straight from resource arrays; it decides reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  private boolean shouldAutoPlay;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action of the options menu; null before onCreateOptionsMenu runs, and when the
   * refresh action is not offered.
   */
  private MenuItem refreshMenuItem;

  /**
   * startProgressWhenReady remembers a spinner request made before the menu existed, and
   * needRefreshAction decides whether the refresh item stays in the menu; both are saved with the
   * instance state.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Last text given to setTrackTitle. It is saved across recreation and compared with the no_track
   * string to decide whether the title may be replaced.
   */
  private String statusText;
  /**
   * The playlist this screen shows. It can be replaced by the service's own instance on connect,
   * or by the copy the playlist manager loads or expands.
   */
  private Playlist playlist;
  private CacheApi cacheSession;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;

  /**
   * The timer's task flips the elapsed-time label between visible and invisible; startBlink
   * schedules it, and resetBlink stops it and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

    @Override
    public void run() {

      if (timeCurrentView != null) {

        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Negative positions are ignored; any other position goes to playTrackAt without a range check
   * here.
   */
  @Override
  public final void onItemClick(final int position) {

    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu. The group id encodes the action and the item id carries the track
   * position, which onContextItemSelected reads back.
   */
  @Override
  public final void onItemContextMenu(final ContextMenu contextMenu, final int position) {

    if (playlist != null && playlist.isValidIndex(position)) {

      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        // Track info (group 6) is offered only when the item exists; the sound and share entries
        // are added even when getItem returned null, and their handlers check the item again.
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone radio; hasCellularRadio also answers true when no
      // telephony service is returned.
      if (contextRingtoneEnabled && hasCellularRadio()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (contextNotificationEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (contextAlarmEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {

    return getString(R.string.Audio447436_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Request code 50 is the write-settings screen opened from requestWriteSettingsPermission. The
   * result code is not used: access is read again with canWriteSettings, a grant resumes the saved
   * sound request and a refusal clears it.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    switch (requestCode) {
      case 50: {

        if (canWriteSettings()) {

          // -1 in either field means the request was already cleared, so nothing is replayed.
          if (pendingRequestCode != -1 && pendingRequestArg != -1) {

            handleRingtoneRequest(pendingRequestCode, pendingRequestArg);
          }
        } else {

          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }

        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the music control buttons by view id; prev and next receive the playlist field,
   * which may still be null before a playlist is loaded.
   */
  @Override
  public void onClick(final View view) {

    if (view == null) {
      return;
    }

    final int viewId = view.getId();

    if (viewId == R.id.play) {

      onToolPlay();

  } else if (viewId == R.id.pause) {

    onToolPause();

  } else if (viewId == R.id.stop) {

    onToolStop();

  } else if (viewId == R.id.prev) {


      onToolPrev(playlist);

  } else if (viewId == R.id.next) {
    onToolNext(playlist);

  } else if (viewId == R.id.indicator_shuffle) {

      // Shuffle flips between SEQUENTIAL and SHUFFLE, and the string passed becomes the toast for
      // the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

      } else {

        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {

      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
      // mode.
      switch (getRepeatMode()) {

      case OFF: {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      }

      case ONE_TRACK: {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      }

      case ALL_TRACKS: {
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

        break;
      }

      default: {
        break;
      }
    }
    }
  }

  /**
   * Dispatches on group id: 1 to 3 set a sound, 4 shares, 6 shows track info, 11, 12, 13 and 19
   * manage the cache, 14 and 15 play, and 16 to 18 pause, stop or rewind the current track.
   * Handled groups return true; unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    // The item id is the track position set in onItemContextMenu; -1 goes straight to the
    // superclass.
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1: {
          if (contextRingtoneEnabled) {
            // Without write-settings access the request is parked in the pending fields and the
            // user is asked first; onActivityResult resumes it after the settings screen returns.
            if (canWriteSettings()) {
              handleRingtoneRequest(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        }
        case 2: {
          if (contextNotificationEnabled) {
            if (canWriteSettings()) {
              handleRingtoneRequest(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        }
        case 3: {
          if (contextAlarmEnabled) {
            if (canWriteSettings()) {
              handleRingtoneRequest(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        }
        case 4: {
          if (contextShareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              final AudioItem track = playlist.getItem(itemId);
              if (track != null) {
                String what = describeTrack(track);
                // When the track gives an empty description, the listening_to text is built from
                // the app title instead.
                if (what.length() == 0) {
                  final String appTitle = AppTitle.getText(this, appTitleId);
                  what = getString(R.string.listening_to, appTitle);
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            final AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              // The track is parked in pendingTrackItem; showing the progress dialog makes
              // onPrepareDialog start the metadata fetch for it.
              pendingTrackItem = track;
              showDialog(Audio447436.TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          break;
        }
        case 11: {
          if (playlist != null) {
            final AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              if (track.isCacheable() && !track.type.isLiveStream()) {

                // Two separate request codes keep the play PendingIntent and the nested load
                // PendingIntent apart, since PendingIntents are shared when request code and
                // intent match.
                final int requestCode = RequestCodes.next();
                final String title = track.title;

                // Starts playback of the track once the cache has downloaded it.
                final Intent playIntent =
                        new Intent("com.dalrevik.chilat.sa.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dalrevik.chilat.sa.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dalrevik.chilat.sa.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.dalrevik.chilat.sa.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.dalrevik.chilat.sa.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio447436_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.dalrevik.chilat.sa.extra.TITLE", title);
                }
                // The playlist manager's load request for this playlist's JSON file travels inside
                // the play intent as its own PendingIntent.
                final Intent loadIntent =
                        Audio447436_PlaylistManager.createLoadIntent(this, "Audio447436_playlist.json");
                playIntent.putExtra("com.dalrevik.chilat.sa.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                // With flags 0, an existing PendingIntent with the same request code and an equal
                // intent would be returned with its old extras.
                final PendingIntent onQueuedByCacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                // A null PendingIntent ends in an error toast. Otherwise the download goes to the
                // bound cache service with the play intent attached, or, when unbound, the same
                // request is sent as a DOWNLOAD intent with autoplay on.
                if (onQueuedByCacheIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.download(track.uri, false, true, onQueuedByCacheIntent);
                  } else {
                    final Intent i = new Intent("com.dalrevik.chilat.sa.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", track.uri);
                    i.putExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY", true);
                    i.putExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY_INTENT", onQueuedByCacheIntent);
                    startService(i);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            final AudioItem track = playlist.getItem(itemId);
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
              // Downloads without autoplay, through a DOWNLOAD intent when the cache service is
              // not bound; non-cacheable items and live streams are ignored.
              if (audioCacheService == null) {
                final Intent intent = new Intent("com.dalrevik.chilat.sa.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", track.uri);
                intent.putExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.download(track.uri);
              }
            }
          }
          break;
        }
        case 16: {
          Intent intent = null;
          // Pause and stop act only on the track the service is currently playing from this same
          // playlist; for any other item nothing is sent. Error count and auto-resume are reset
          // before the intent goes out.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
          }
          if (intent != null) {
            startService(intent);
          }
          break;
        }
        case 17: {
          Intent intent = null;
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
          }
          if (intent != null) {
            startService(intent);
          }
          break;
        }
        case 18: {
          boolean doUpdate = false;
          // Rewinds to 0: the service seeks when it is on this track, and the cached resume
          // position is reset when the cache is bound. With the service elsewhere and no cache
          // bound nothing changes and the list is not redrawn.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              doUpdate = true;
              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
              }
            } else if (audioCacheService != null) {
              doUpdate = true;
              audioCacheService.setPosition(playlist.getItemKey(itemId), 0);
            }
            if (doUpdate) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 15:
        // Groups 14 and 15 both just play the track at the item's position.
        case 14: {
          playTrackAt(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 13: {
          // Cancel the download of the file if it is queued or downloading
          if (playlist != null && audioCacheService != null) {
            final AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              final AudioCacheService service = audioCacheService;
              final String uri = track.uri;
              // Only a uri in QUEUED or DOWNLOADING state is cancelled; the cancel goes to
              // FileDownloader with the current cache file name and the time of the request.
              if (service.currentCache != null && uri != null && uri.length() > 0) {
                final CacheItem.CacheState state = service.currentCache.getState(uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                  final Intent intent = new Intent("com.dalrevik.chilat.sa.FileDownloader.action.CANCEL", null,
                          service.getApplicationContext(), FileDownloader.class);
                  intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", uri);
                  intent.putExtra("com.dalrevik.chilat.sa.extra.TIMESTAMP", System.currentTimeMillis());
                  intent.putExtra("com.dalrevik.chilat.sa.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                  service.startService(intent);
                }
              }
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            final AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              // Deletes the cached copy through the bound service or, when it is not bound,
              // through a DELETE intent.
              if (audioCacheService == null) {
                final Intent intent = new Intent("com.dalrevik.chilat.sa.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", track.uri);
                startService(intent);
              } else {
                audioCacheService.deleteCache(track.uri);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      // Every handled group consumes the selection.
      return true;

    } else {
      return super.onContextItemSelected(item);
    }


  }

  /**
   * Wires the music controls and restores saved track-info and menu state, then gets the playlist
   * one of three ways: waits for a load or expansion already under way, asks the playlist manager
   * to load a stored copy, or builds it at once from four parallel resource arrays.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The receivers registered in onStart use this local manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio447436_activity_title);

    // Once inflated, a ViewStub leaves the hierarchy, so a null lookup simply skips inflation.
    final ViewStub stub = findViewById(R.id.music_controls);

    if (stub != null) {

      stub.setLayoutResource(R.layout.music_controls);

      // The inflated view keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      final View view = stub.inflate();

      if (view == null) {

        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when not already held in the fields, and each control that exists
    // gets this activity as its click listener.
    if (playButton == null) {

      playButton = findViewById(R.id.play);
    }

    if (playButton != null) {

      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {

      pauseButton = findViewById(R.id.pause);
    }

    if (pauseButton != null) {

      pauseButton.setOnClickListener(this);
    }

    final ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {

      prev.setOnClickListener(this);
    }

    final ImageButton next = findViewById(R.id.next);
    if (next != null) {

      next.setOnClickListener(this);
    }

    final ImageButton shuffle = findViewById(R.id.indicator_shuffle);

    if (shuffle != null) {

      shuffle.setOnClickListener(this);
    }

    final ImageButton repeat = findViewById(R.id.indicator_repeat);

    if (repeat != null) {

      repeat.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Tells the RecyclerView that its own size does not depend on the adapter's contents.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTitleId == -1) {

      appTitleId = AppTitle.getResourceId(this);
    }

    boolean trackInfoPending = false;

    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // An open info dialog or a pending fetch marks trackInfoPending, which makes the playlist
      // load below pass a max age of 0 instead of one day.
      trackInfoPending = showingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState exactly, LastBad7Html
      // included.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
       if (pendingTrackItem != null) {

        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      // A restored title is pushed to the view at once.
      if (statusText != null) {

        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();

    if (intent != null) {

      // -1 when the launching intent named no track to autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    shouldAutoPlay = false;

    // If the playlist manager is already loading or expanding, this instance waits for its
    // broadcast instead of sending another request. Only a fresh start computes playlistExpandable
    // here; a recreated activity keeps the saved value.
    if (Audio447436_PlaylistManager.isLoadingOrExpanding(this)) {

      if (savedInstanceState == null) {

        playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
      }

      // An expansion in progress shows the spinner on the refresh item, or defers it until the
      // menu exists.
      if (Audio447436_PlaylistManager.isExpanding(this)) {

        showRefreshMenu();
      }

    } else {

      // Expandable playlists come from the manager service, and the answer arrives in
      // PlaylistManagerReceiver.
      playlistExpandable = Playlist.isExpandable(this);

      if (playlistExpandable) {

        final long maxAge = DateUtils.DAY_IN_MILLIS;

        needRefreshAction = true;
        // DAY_IN_MILLIS is 86,400,000 ms, so a stored copy older than one day is stale; with track
        // info open or pending 0 is passed instead.
        loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? maxAge : 0);

      } else {

        // Non-expandable playlists are built synchronously here, with the same fixed id,
        // Audio447436/playlist_0, that expandPlaylist uses.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio447436" + "/playlist_" + 0;
        builder.state = Playlist.Builder.State.BUILDING;

        final Resources res = getResources();

        final String[] files = res.getStringArray(R.array.Audio447436_track_files);
        final String[] titles = res.getStringArray(R.array.Audio447436_track_titles);
        final String[] descriptions = res.getStringArray(R.array.Audio447436_track_descriptions);
        final String[] itemTypes = res.getStringArray(R.array.Audio447436_track_types);

        builder.items = null;
        builder.state = Playlist.Builder.State.BUILDING;

        boolean cancelled = false;

        if (files != null && titles != null && descriptions != null && itemTypes != null) {
          // The arrays are read in parallel, so item i takes file, title, description and type
          // from index i. If any length differs, for example 3 files and 2 titles, items stays
          // null.
          if (files.length == titles.length && files.length == descriptions.length && files.length == itemTypes.length) {

            builder.items = new ArrayList<AudioItem>(files.length);

            for (int i = 0; i < files.length; i++) {

              if (builder.state == Playlist.Builder.State.CANCELLED) {
                cancelled = true;
                break;
              }

              // Make sure we throw an exception if we get a bogus enum value...

              final AudioItem.Type type = AudioItem.Type.valueOf(itemTypes[i]);

              final AudioItem.Builder itemBuilder = new AudioItem.Builder();
              itemBuilder.uri = files[i];
              itemBuilder.title = titles[i];
              itemBuilder.description = descriptions[i];
              itemBuilder.type = type;
              final AudioItem item = itemBuilder.build();

              builder.items.add(item);
            }
          }
        }

        // Timestamp and BUILT state are set only for an uncancelled build; type, modes and owner
        // class are set either way.
        if (!cancelled) {
          builder.timestamp = System.currentTimeMillis();
          builder.state = Playlist.Builder.State.BUILT;
        }
        builder.type = Playlist.Type.AUTOMATIC;
        // The modes come from stored preferences, or from the defaults, because neither playlist
        // nor service exists yet at this point.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        playlist = builder.build();

        // refreshList attaches the adapter and restores the scroll position; autoplay cannot
        // happen here since audioService is not yet bound.
        refreshList();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = findViewById(R.id.contentAdLayout);

    AdLoader.load(this, adLayout);

    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {

      lastRotation = display.getRotation();
    }

    // -1 means no palette swatch yet, so colors come from the toolbar theme.
    applyToolbarTheme(-1);

  }

  /**
   * The deprecated dialog framework calls this once per id and caches the dialog until
   * removeDialog; onPrepareDialog then fills it every time it is shown.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(final int id) {

    Dialog dialog = null;

    switch (id) {

      case TRACK_INFO_DIALOG: {

        final LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
        // and scroll views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(final DialogInterface dialogInterface, final int i) {

                // Both ways of closing the dialog clear showingTrackInfo, so a closed dialog is
                // not restored after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(final DialogInterface dialogInterface) {

                showingTrackInfo = false;
              }
            })
            .create();
        trackInfoDialog = dialog;

      break;
    }

      // At the moment, we use a progress spinner for getting track info.

      case TRACK_INFO_PROGRESS_DIALOG: {

      // An indeterminate spinner; cancelling it with Back cancels the running fetch and removes
      // the dialog, so the next request builds a fresh one.
      final ProgressDialog progressDialog = new ProgressDialog(this);

      dialog = progressDialog;

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(final DialogInterface dialogInterface) {

          // Without a running fetch the cancelled dialog is only dismissed and stays cached.
          if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
            pendingTrackItem = null;
            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          }
        }
      });

      break;
    }

      default: {
      dialog = super.onCreateDialog(id);
      break;
    }

    }

    return dialog;

  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing on, the share item always sits in the app bar with the share icon; with sharing
    // off it is removed.
    if (menuShareEnabled) {

      final MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {

        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {

          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    } else {

      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set, and a spinner requested before
    // the menu existed is applied now.
    if (needRefreshAction) {

      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {

        showRefreshMenu();
      }
    } else {

      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {

    // Ads are loaded again into the same layout onCreate used.
    super.onDelayedAdLoad();

    final LinearLayout adLayout = findViewById(R.id.contentAdLayout);

    AdLoader.load(this, adLayout);
  }

  @Override
  public void onDestroy() {

    // Nulling metadataTask makes the listeners ignore any result that still arrives after
    // destruction.
    if (metadataTask != null) {

      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * preferencesChanged marks items fully handled here, and only the others reach the superclass;
   * the shuffle items leave it false, and the repeat items set it only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    boolean preferencesChanged = false;

    switch (item.getItemId()) {

      case R.id.refresh: {

      // Saving the scroll position first lets refreshList restore it once the expanded playlist
      // arrives.
      saveListPosition();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      preferencesChanged = true;
      break;
    }

      case R.id.share: {

      String what = "";

      // While the service is active the text is its now-playing text, unless that equals the
      // no_track placeholder, followed by the current item's uri when it has a link; otherwise
      // this playlist's current item is described.
      if (audioService != null && audioService.isActive()) {

        final String currentTrack = audioService.getNowPlayingText();

        if (currentTrack != null && currentTrack.length() > 0 &&
            !currentTrack.equals(getString(R.string.no_track))) {

          what = getString(R.string.listening_to, currentTrack);
        }

        final AudioItem currentTrackItem = audioService.getCurrentItem();

        if (currentTrackItem != null && currentTrackItem.hasLink()) {

          if (what.length() > 0) {

            what += " ";
          }
          what += currentTrackItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {

        what = describeTrack(playlist.getCurrentItem());
      }

      // With nothing to describe, the app title is shared instead.
      if (what.length() == 0) {

        final String appTitle = AppTitle.getText(this, appTitleId);
        what = getString(R.string.listening_to, appTitle);
      }

      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, what);
      startActivity(intent);

      preferencesChanged = true;
      break;
    }

      case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        preferencesChanged = true;
      }
      break;
    }

      case R.id.repeat_mode_off: {

      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        preferencesChanged = true;
      }

      break;
    }

      case R.id.repeat_mode_single: {

      if (playlist != null) {

        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        preferencesChanged = true;
      }

      break;
    }

      case R.id.shuffle_mode_off: {

      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

      break;
    }

      case R.id.shuffle_mode_on: {

      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

      break;
    }

      case R.id.stop: {

      if (audioService != null) {

        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

      preferencesChanged = true;
      break;
    }

      case R.id.goto_current_track: {

      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

      preferencesChanged = true;
      break;
    }

      default: {

      break;
    }

    }

    return preferencesChanged || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {

    super.onPause();

    // The first fully visible row is stored so refreshList can scroll back to it later.
    saveListPosition();

    retainingConfig = false;
  }

  /**
   * Runs each time a dialog is shown. For the info dialog it copies the trackInfo fields into the
   * views; for the progress dialog it starts a fetch for pendingTrackItem, choosing a page parse
   * for live streams, an asset reader for packaged files, or a stream reader otherwise.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {

      if (!showingTrackInfo) {

        // If we're no longer showing the track info then we shouldn't be preparing the dialog either

        return;
      }
      if (trackInfoView != null) {
        TextView textView = trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {

          // An empty title shows the track_has_no_title text rather than hiding the row.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                      getString(R.string.track_has_no_title));
        }

        // Artist

        View line1 = trackInfoView.findViewById(R.id.artist_heading);
        View line2 = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);

        // Each optional section shows or hides its heading, divider line and text together,
        // depending on whether its field is empty.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }

          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {

          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }

          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Album

        line1 = trackInfoView.findViewById(R.id.album_heading);
        line2 = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }

          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {

          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }

          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Year

        line1 = trackInfoView.findViewById(R.id.year_heading);
        line2 = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {

          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }

          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {

          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }

          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Shoutcast

        line1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        line2 = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }

          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {

          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }

          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Description

        line1 = trackInfoView.findViewById(R.id.description_heading);
        line2 = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }

          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }

          if (textView != null) {

            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the layout of the new description text.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Restore the previous scroll position

              scrollView.post(new Runnable() {

                @Override
                public final void run() {

                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {

          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }

          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG) {

      // With no track pending the dialog removes itself; the removal is posted so it runs after
      // this preparation returns.
      if (pendingTrackItem == null) {
        if (handler != null) {

          handler.post(new Runnable() {

            @Override
            public final void run() {

              removeDialog(TRACK_INFO_PROGRESS_DIALOG);

            }
          });


        }
        return;
      }

      if (pendingTrackItem.type.isLiveStream()) {

        // hasChangedHtml is also false for a null uri, which likewise shows the dialog without
        // fetching.
        final boolean hasChangedHtml = hasChangedHtml(pendingTrackItem.uri);
        if (!hasChangedHtml) {

          // The HTML hasn't changed since the last time we tried looking for track metadata,
          // so we report that we don't have any metadata on the track.

          showTrackInfo(pendingTrackItem, ListenerStats.empty());

        } else {

          final AudioItem item = pendingTrackItem;
          // Each callback acts only while metadataTask is still set, so a cancelled or replaced
          // fetch is ignored, and each clears the fetch state before acting.
          final TrackInfoTask.Listener observer = new TrackInfoTask.Listener() {
            @Override
            public void onCancelled(final AudioItem item) {
              if (item != null && metadataTask != null) {
                metadataTask = null;
                pendingTrackItem = null;
              }
            }

            @Override
            public void onInfo(final AudioItem item, final TrackInfo info) {
              if (item != null && metadataTask != null) {
                metadataTask = null;
                pendingTrackItem = null;
                // The live-stream task reports an HtmlInfo, and its stats become the listener
                // lines in showTrackInfo.
                final HtmlInfo htmlInfo = (HtmlInfo) info;
                showTrackInfo(item, htmlInfo.stats);
              }
            }

            @Override
            public void onHtmlError(final AudioItem item, final HtmlError error) {
              if (item != null && metadataTask != null) {
                metadataTask = null;
                pendingTrackItem = null;
                // The failing page text is stored in lastBadHtml, and the spinner is removed
                // without showing an info dialog.
                lastBadHtml = error.html;
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
              }
            }

            @Override
            public void onError(final AudioItem item, final String message) {
              if (item != null && metadataTask != null) {
                metadataTask = null;
                pendingTrackItem = null;
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
              }
            }
          };

          // The task only receives the uri and reports back through the observer.
          final HtmlInfoTask task = new HtmlInfoTask(observer, item);
          metadataTask = task;
          task.execute(new String[]{item.uri});
        }
      } else {

        final AudioItem item = pendingTrackItem;
        final TrackInfoTask.Listener observer = new TrackInfoTask.Listener() {
          @Override
          public void onCancelled(final AudioItem item) {
            if (item != null && metadataTask != null) {
              metadataTask = null;
              pendingTrackItem = null;
            }
          }

          @Override
          public void onInfo(final AudioItem item, final TrackInfo info) {
            if (item != null && metadataTask != null) {
              metadataTask = null;
              pendingTrackItem = null;
              // The fetched info is not used here; the dialog shows the item's own title and
              // description.
              showTrackInfo(item, null);
            }
          }

          @Override
          public void onHtmlError(final AudioItem item, final HtmlError error) {
            if (item != null && metadataTask != null) {
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }

          @Override
          public void onError(final AudioItem item, final String message) {
            if (item != null && metadataTask != null) {
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
        };

        // Packaged tracks are read through an AssetFileDescriptor; any other non-live item goes to
        // StreamInfoTask by uri.
        if (item.isAsset()) {

          final AssetInfoTask task = new AssetInfoTask(observer, item);
          metadataTask = task;

          try {

            String fileName = item.uri;

            // Asset tracks live under the playlist's folder, if it has one. For example, folder
            // "music" and file "a.mp3" open "music/a.mp3". A dialog restored before the playlist
            // has loaded opens the file from the assets root.
            final String folderName = playlist != null ? playlist.folder : null;

            if (folderName != null && !"".equals(folderName)) {
              fileName = folderName + "/" + fileName;
            }

            // openFd throws an IOException for a missing asset and also for an asset stored
            // compressed in the package.
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

          } catch (final IOException ex) {

            // On failure the fetch state is cleared and the spinner removed by a posted call, with
            // no info dialog.
            ex.printStackTrace();
            metadataTask = null;
            pendingTrackItem = null;

            if (handler != null) {

              handler.post(new Runnable() {

                @Override
                public final void run() {

                  removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
              });
            }
          }
        } else {

          final StreamInfoTask task = new StreamInfoTask(observer, item);
          metadataTask = task;
          task.execute(new String[]{item.uri});
        }
      }
    }
  }

  /**
   * Checks the submenu entries matching the current modes each time the menu opens; modes are read
   * through getShuffleMode and getRepeatMode, so stored preferences decide.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {

    int menuItemId;
    MenuItem menuItem;
    SubMenu subMenu;
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

    if (shuffle != null) {

      subMenu = shuffle.getSubMenu();

      if (subMenu != null) {
        menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(menuItemId);

        if (menuItem != null) {

          menuItem.setChecked(true);
        }
      }
    }

    final MenuItem repeat = menu.findItem(R.id.repeat_mode);

    if (repeat != null) {

      subMenu = repeat.getSubMenu();

      if (subMenu != null) {

        switch (getRepeatMode()) {

          case ONE_TRACK: {

            menuItemId = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS: {

            menuItemId = R.id.repeat_mode_all;
            break;
          }

          // Any mode other than ONE_TRACK or ALL_TRACKS, OFF included, checks the off entry.
          default: {

            menuItemId = R.id.repeat_mode_off;
            break;
          }
        }

        menuItem = subMenu.findItem(menuItemId);

        if (menuItem != null) {

          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the storage requests from handleRingtoneRequest, which uses the menu group as
   * the request code. A grant sets the sound for the pending track, and after any result, even one
   * passed to the superclass, the pending fields are cleared.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
      final int[] grantResults) {

    switch (requestCode) {

      case 3: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);

        }

        break;
      }

      case 1: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);

        }

        break;
      }

      case 2: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);

        }

        break;
      }

      default: {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }

    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * On return from the stopped state an expandable playlist follows the manager's stored status:
   * EXPANDED triggers a new expansion, SAVED a reload when older than a day, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart() {

    super.onRestart();

    if (playlistExpandable) {

      AdLoader.refresh();

      final PlaylistStatus status = Audio447436_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {

        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {

        final long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylistIfStale(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @SuppressWarnings("deprecation")
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here are the ones onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {

      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the info dialog is open; otherwise
    // no offset is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {

      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {

        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback and cache services and registers the three local receivers, each only if
   * not already done; updatePlayerControls then refreshes the controls from whatever service
   * reference is held.
   */
  @Override
  public void onStart() {

    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {

      serviceBinding = true;
      final Intent intent = new Intent("com.dalrevik.chilat.sa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalrevik.chilat.sa.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed, and playbackConnection fills audioService
      // once connected.
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      // bindService's result tells whether a connection will follow; false leaves
      // cacheServiceBound false so the next onStart tries again.
      cacheServiceBound = bindService(new Intent("com.dalrevik.chilat.sa.AudioCache.action.START", null, this,
              AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {

      // These are the service broadcasts AudioServiceReceiver reacts to, and it ignores them
      // unless the service plays this playlist.
      final IntentFilter audioServiceIntentFilter = new IntentFilter("com.dalrevik.chilat.sa.broadcast.STATE_CHANGED");

      audioServiceIntentFilter.addAction("com.dalrevik.chilat.sa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction("com.dalrevik.chilat.sa.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction("com.dalrevik.chilat.sa.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction("com.dalrevik.chilat.sa.broadcast.ERROR");

      audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {

        broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {

      final IntentFilter setRingtoneServiceIntentFilter =
              new IntentFilter("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_SET");
      setRingtoneServiceIntentFilter.addAction("com.dalrevik.chilat.sa.SetRingtoneService.ERROR");
      setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {

        broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {

      final IntentFilter playlistManagerIntentFilter =
              new IntentFilter("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_LOADED");

      playlistManagerIntentFilter.addAction("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerIntentFilter.addAction("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerIntentFilter.addAction("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerIntentFilter.addAction("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.ERROR");

      playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {

        broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
      }
    }

    updatePlayerControls();
  }

  /**
   * Saves, cancels, unbinds and unregisters what onStart set up. audioCacheService is cleared
   * here, while audioService keeps its last reference until onDestroy or the next connection.
   */
  @Override
  public void onStop() {

    super.onStop();

    // Only an expandable playlist is saved, and only if the manager's status is not already SAVED.
    if (playlistExpandable && Audio447436_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {

      savePlaylist();
    }

    if (cacheTask != null) {

      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBinding) {
      // Unbinding while serviceBinding is still set also releases a connection that has not been
      // reported yet.
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      // With audioCacheService null, the cache menu actions send intents to the service instead of
      // calling it.
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {

      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {

      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {

      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping these cached views makes updatePlayerControls and setTrackTitle look them up again
    // after a restart.
    trackTitleView = null;
    seekBar = null;

    hideRefreshMenu();
  }

  /**
   * -1 means no primary swatch and leaves the controls' background unchanged; the accent is always
   * passed on, where -1 makes applyToolbarTheme use theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchPrimary, final int swatchAccent) {

    if (swatchPrimary != -1) {

      toolbarColor = swatchPrimary;

      final LinearLayout musicControls = findViewById(R.id.music_controls);

      if (musicControls != null) {

        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(swatchAccent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds share text: the title, then artist, album and year in parentheses joined by commas,
   * then the uri if the item has a link. For example title Song, no artist, album Live and no year
   * give Song (Live). The result is always wrapped in the listening_to string.
   */
  private String describeTrack(final AudioItem track) {
    String what = "";
    if (track != null) {
      final String title = track.title;
      if (title != null && title.length() > 0) {
        final String artist = track.artist;
        final String album = track.album;
        final String year = track.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          what = title + " (";
          if (hasArtist) {
            what += artist;
            if (hasAlbum) {
              what += ", " + album;
            }
            if (hasYear) {
              what += ", " + year;
            }
          } else if (hasAlbum) {
            what += album;
            if (hasYear) {
              what += ", " + year;
            }
          } else if (hasYear) {
            what += year;
          }
          what += ")";
        } else {
          what = title;
        }
        // The uri is appended only for items whose hasLink is true.
        if (track.hasLink()) {
          if (what.length() > 0) {
            what += " ";
          }
          what += track.uri;
        }
      } else {
        // Without a title the bare uri is used, and a null or empty uri leaves the text empty.
        final String url = track.uri;
        if (url != null && url.length() > 0) {
          what = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, what);
  }

  /**
   * Second step of a sound request, after write-settings access: it needs WRITE_EXTERNAL_STORAGE.
   * Without that permission it asks for it and returns with the request still pending for
   * onRequestPermissionsResult; with it, the sound is set at once and the pending fields are
   * cleared.
   */
  private void handleRingtoneRequest(final int requestType, final int trackIndex) {

    pendingRequestCode = requestType;
    pendingRequestArg = trackIndex;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

      // shouldShowRequestPermissionRationale is true after an earlier refusal, so the explanation
      // comes before the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio447436.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     pendingRequestCode);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
              }
            }
        );
        return;
      }
      // The request type doubles as the permission request code.
      ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
      return;
    }

    switch (requestType) {
      case 1: {
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50. Declining or cancelling clears the pending request, while OK keeps it for
   * onActivityResult.
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {

    pendingRequestCode = requestType;
    pendingRequestArg = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package uri makes the settings screen open on this app's own entry.
                intent.setData(Uri.parse("package:com.dalrevik.chilat.sa"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        }
    );
  }

  /**
   * Asks the playlist manager service to load the stored JSON playlist, passing the allowed age
   * along; PlaylistManagerReceiver handles the outcome.
   */
  private void loadPlaylistIfStale(final long maxAgeMillis) {

    final Intent playlistLoadIntent = new Intent("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.action.LOAD",
            null, this, Audio447436_PlaylistManager.class);
    playlistLoadIntent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.FILENAME", "Audio447436_playlist.json");
    playlistLoadIntent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(playlistLoadIntent);

  }

  /**
   * Ends the fetch and, through the handler, swaps the progress dialog for the info dialog.
   * Artist, album and year are cleared so those sections hide, and the description comes from the
   * track.
   */
  void showTrackInfo(final AudioItem track, final ListenerStats stats) {
    metadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG);
          trackInfoShoutcast = "";
          // The test is by reference, so only the ListenerStats.empty() instance counts as having
          // no stats.
          if (stats != null && stats != ListenerStats.empty()) {
            final String newLine = System.getProperty("line.separator");
            // For example, track title Radio and stream title Song give Radio, a blank line, then
            // Song.
            if (stats.getTitle().length() > 0) {
              trackInfoTitle = track.title + newLine + newLine + stats.getTitle();
            } else {
              trackInfoTitle = track.title;
            }
            // The stats block starts with offline for status 0 and online for any other value,
            // followed by listener counts and bitrate, one per line.
            trackInfoShoutcast = getString(stats.status == 0 ?
                    R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, stats.bitrate);
          } else {
            trackInfoTitle = track.title;
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasChangedHtml(track.uri);
        }
      });
    }
  }

  /**
   * Clears the fetch state once its result is in, as showTrackInfo does.
   */
  static void dismissTrackInfoProgress(final Audio447436 owner) {
    owner.metadataTask = null;
    owner.pendingTrackItem = null;
  }

  /**
   * A track info dialog about to show new text starts at the top of it.
   */
  static void prepareTrackInfoDialog(final Audio447436 owner) {
    owner.trackInfoScrollY = 0;
  }

  /**
   * Puts the track info fields into the dialog's views, when the dialog has been built.
   */
  static void refreshTrackInfoText(final Audio447436 owner) {
    if (owner.trackInfoDialog != null) {
      // onPrepareDialog does nothing for the info dialog unless showingTrackInfo is true.
      owner.onPrepareDialog(TRACK_INFO_DIALOG, owner.trackInfoDialog);
    }
  }

  /**
   * A preferences file for repeat and shuffle, separate from the getPreferences file that holds
   * the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dalrevik.chilat.sa.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored preference comes first and defaults to OFF when unset, so the playlist and service
   * fallbacks are reached only if getPrefs yields null. A stored name that is not a RepeatMode
   * makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatPref();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Applies the mode to the service and the local playlist, updates the indicator, stores the
   * choice and toasts status when it is non-empty; menu callers pass null for no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String status) {

    if (audioService != null) {

      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {

      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    final SharedPreferences prefs = getPrefs();

    if (prefs != null) {

      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {

        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) {

      showToast(status);
    }
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShufflePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Applies the shuffle mode to both playlists, updates the indicator and stores the choice.
   * Turning it off only changes the mode and leaves the current order lists as they are.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shufflePref, final String status) {

    Playlist pl;
    if (playlist != null) {
      playlist.shuffleMode = shufflePref;
      // The local list gets a fresh order every time shuffle is chosen, even if it was already on.
      if (shufflePref == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }

    if (pl != null) {
      pl.shuffleMode = shufflePref;
      if (shufflePref == Playlist.ShuffleMode.SHUFFLE) {
        // Reuse our shuffle order when it fits the service's playlist.
        boolean replicated = false;
        // The service list reuses the local order when it is empty or of equal size, so both play
        // in the same order; for example 5 local and 5 service items copy, while 5 against 4 makes
        // the service list shuffle itself.
        if (playlist != null && playlist.shuffleOrder != null) {
          if (pl.items == null || pl.items.size() == 0 || playlist.shuffleOrder.size() == pl.items.size()) {
            // A new list is made, so later shuffles of one playlist do not reorder the other.
            pl.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
            replicated = true;
          }
        }
        if (!replicated) {
          pl.shuffle();
        }
      }
    }

    updateShuffleIndicator(shufflePref);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shufflePref.name());
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  private Playlist.RepeatMode loadRepeatPref() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode
          .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  /**
   * Scrolls to the row stored by saveListPosition, 0 when none was stored.
   */
  private void restoreListPosition() {

    int index;
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
   * state and current index, in the activity's own preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", index);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * The gate for most service-driven UI updates: both sides must exist and Playlist.isSameAs must
   * match.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime write-settings check, so access is assumed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE answers false.
   */
  private boolean hasCellularRadio() {
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Unlike the cache task, a read-only mount does not count as mounted here.
   */
  private static boolean isExternalStorageMounted() {

    final String externalStorageState = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(externalStorageState);
  }

  /**
   * False without a bound cache service or a file name; otherwise the file is looked up in the
   * service's cache directory.
   */
  private boolean isCachedFileAvailable(final String fileName) {

    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCacheDirectory(), fileName).exists();
  }


  /**
   * Asks the manager service to rebuild the playlist from the same four resource arrays onCreate
   * reads, seeded with a builder carrying id, type, modes and owner class. The spinner stays until
   * PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop hides it.
   */
  private void expandPlaylist() {

    final Intent intent = new Intent("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio447436_PlaylistManager.class);

    final Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio447436" + "/playlist_" + 0;

    builder.type = Playlist.Type.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();

    // The seed playlist is handed over through the manager's static setter, not through the
    // intent.
    Audio447436_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio447436_track_files);
    intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio447436_track_titles);
    intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio447436_track_descriptions);
    intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio447436_track_types);


    intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.FILENAME",
        "Audio447436_playlist.json");
    // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not call
    // savePlaylist.
    intent.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(intent);

    showRefreshMenu();
  }


  /**
   * Attaches the adapter on first use and later just swaps its playlist, restores the scroll row,
   * then handles autoplay. autoPlayTrack is cleared after a single attempt whether or not playback
   * started.
   */
  private void refreshList() {

    if (recyclerView == null) {

      return;
    }

    if (recyclerView.getAdapter() == null) {

      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));

    } else {

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {

        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {

      if (autoPlayTrack >= 0) {

        final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

        // A pending track starts only when the service is stopped, or paused on another playlist;
        // for example, a service paused on this same playlist stays paused.
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {

          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;

      } else if (shouldAutoPlay) {

        final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {

          playTrackAt(0);
        }
      } else {

        return;
      }

      shouldAutoPlay = false;
    }
  }

  /**
   * Installs a newly loaded playlist on the playback service while keeping its place. When the
   * service's playlist is a different one per isSameAs, the method returns without touching the
   * service; otherwise the new list takes over the service's current track and player state.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {

    if (audioService != null && newPlaylist != null) {

      final Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        Playlist.checkState();

        final Playlist current = playlist;
        boolean same = true;

        // When the screen already holds the service's own instance, nothing is compared.
        if (current != servicePlaylist) {

          if (current != null) {

            same = ObjectUtils.equal(servicePlaylist.name, current.name)
                && ObjectUtils.equal(servicePlaylist.id, current.id)
                && ObjectUtils.equal(servicePlaylist.type, current.type)
                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                && ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                && ObjectUtils.equal(servicePlaylist.items, current.items)
                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);

          } else {

            same = false;
          }
        }

        if (!same) {

          // A service playing some other playlist is left alone: it neither receives the new list
          // nor changes its place.
          if (!servicePlaylist.isSameAs(newPlaylist)) {

            return;
          }

          // The service's index is kept when it still points at the item being played; otherwise
          // it is searched for. For example, a service item now found at position 4 of the new
          // list moves its current index to 4.
          int index = servicePlaylist.getCurrentIndex();

          // Find the item the service is playing in the new playlist, first by item, then by uri.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

            final AudioItem currentItem = audioService.getCurrentItem();
            index = -1;

            if (currentItem != null && newPlaylist.items != null) {

              final int size = newPlaylist.items.size();

              for (int n = 0; n < size; n++) {

                if (currentItem.equals(newPlaylist.items.get(n))) {

                  index = n;
                  break;
                }
              }

              // The uri search, ignoring case, runs only when equals found no match.
              if (index == -1 && currentItem.uri != null) {

                for (int n = 0; n < size; n++) {

                  if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {

                    index = n;
                    break;
                  }
                }
              }
            }
          }

          // An index of -1, item not found, leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {

            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes the service's player state before it is installed.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }


  /**
   * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
   * not a live stream and, for ringtones, that a radio exists. Each failed check toasts its
   * reason; otherwise item, folder and sound type go to SetRingtoneService.
   */
  private void setAsSound(final int trackIndex, final int type) {

    if (isExternalStorageMounted()) {

      if (playlist != null) {

        AudioItem selectedItem = null;

        if (playlist.isValidIndex(trackIndex)) {

          selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem != null) {

          if (selectedItem.type.isLiveStream()) {

            final String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

          } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

          } else {

            final Intent intent =
                new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalrevik.chilat.sa.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.dalrevik.chilat.sa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        } else {

          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {

      final String errorMessage =
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));


      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their label; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int type) {

    final int resId;

    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION: {

        resId = R.string.notification_sound;

        break;
      }

      case RingtoneManager.TYPE_ALARM: {

        resId = R.string.alarm_sound;
        break;
      }

      case RingtoneManager.TYPE_RINGTONE: {

        resId = R.string.ringtone;

        break;
      }

      default: {

        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(resId);
  }

  /**
   * statusText is updated even when the view is not found, so the text is kept for later and saved
   * with the instance state.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Sets the local current index and, if the adapter has an item there and the service is bound,
   * gives this playlist to the service and sends a play intent with the index.
   */
  private void playTrackAt(final int trackIndex) {

    if (playlist != null) {

      playlist.setCurrentIndex(trackIndex);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, not the playlist; a null item or service means nothing is
    // sent.
    final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (item != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoResume(false);

      final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.dalrevik.chilat.sa.extra.TRACK_INDEX", trackIndex);

      startService(i);

      // Clearing the cached title view makes updatePlayerControls replace the title with the
      // service's now-playing text.
      trackTitleView = null;

      // Until onServiceConnected has run, the play intent is also used to bind, and that callback
      // refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlayerControls();
    }
  }

  /**
   * The view is looked up lazily and kept in its field, as in setTotalTime.
   */
  private void setCurrentTime(final String time) {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  private void setTotalTime(final String time) {
    if (timeTotalView == null) {
      timeTotalView = findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /**
   * Replaces the refresh icon with a progress spinner; if the menu is not built yet, the request
   * is kept in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshMenu() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the icon and drops any deferred spinner request.
   */
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Refreshes seek bar, times, title and buttons from the service. When the service plays this
   * playlist the bar is enabled and follows duration and position; otherwise everything resets to
   * 0:00 and no_track, blinking stops and the list redraws.
   */
  private void updatePlayerControls() {

    seekBar = findViewById(R.id.seekbar);

    if (seekBar != null) {

      if (audioService != null && isPlayingThisPlaylist()) {

        seekBar.setEnabled(true);

        if (audioService.isActive()) {

          seekBar.setMax(audioService.getDuration());

          // The title comes from the service only when no view is cached, no text is set, or the
          // text is the no_track placeholder, so an error message already shown stays.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {

            setTrackTitle(audioService.getNowPlayingText());
          }

          String time;
          // A position or duration of -1 is shown as 0:00.
          int seekPosition = audioService.getPosition();

          if (seekPosition != -1) {

            seekBar.setProgress(seekPosition);
            time = TimeFormatter.format(seekPosition);

          } else {

            seekBar.setProgress(0);
            time = "0:00";
          }

          setCurrentTime(time);

          final int duration = audioService.getDuration();
          time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

          setTotalTime(time);

          if (audioService.isPlaying()) {

            // Starts the once-a-second updater; progressUpdater keeps rescheduling itself only
            // while the service plays.
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {

          seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar view, final int progress,
              final boolean userInitiated) {
            // Only user drags seek; progress set from code also fires this callback and is
            // filtered out by userInitiated.
            if (userInitiated && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar view) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar view) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {

        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {

          adapter.notifyDataSetChanged();
        }

      }
    }
  }

  /**
   * False for a null url or one equal to lastBadHtml.
   */
  private boolean hasChangedHtml(final String url) {

    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * When both buttons exist exactly one is visible: pause only when asked for and the service
   * plays this playlist.
   */
  private void updatePlayPauseButtons(final boolean showPause) {

    final boolean timeToPause = showPause && isPlayingThisPlaylist();

    if (playButton == null) {

      playButton = findViewById(R.id.play);
    }

    if (playButton != null) {

      if (timeToPause) {

        playButton.setVisibility(View.GONE);

      } else {

        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {

      pauseButton = findViewById(R.id.pause);
    }

    if (pauseButton != null) {

      if (timeToPause) {

        pauseButton.setVisibility(View.VISIBLE);

      } else {

        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Installs this playlist on the service and plays its current index, 0 without a playlist;
   * nothing happens until the service is bound.
   */
  private void onToolPlay() {

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalrevik.chilat.sa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.dalrevik.chilat.sa.extra.PLAYER_TYPE", 0);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  private void onToolPause() {

    if (audioService != null) {
      startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
  }

  private void onToolStop() {

    if (audioService != null) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }

  /**
   * When the service plays this playlist it moves back itself; otherwise only the local current
   * index moves and the list redraws, without starting playback.
   */
  private void onToolPrev(final Playlist playlist) {

    if (isPlayingThisPlaylist()) {

      startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

    } else if (playlist != null) {

      playlist.previous();
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null) {

        adapter.notifyDataSetChanged();
      }
    } else {

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Same as onToolPrev, with Playlist.Advance.MANUAL marking a user-driven step.
   */
  private void onToolNext(final Playlist playlist) {

    if (isPlayingThisPlaylist()) {

      startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

    } else if (playlist != null) {

      playlist.next(Playlist.Advance.MANUAL);
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null) {

        adapter.notifyDataSetChanged();
      }
    } else {

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
   * the plain icon, both in the active tint.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {

    final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    int tint;

    if (repeatIndicator != null) {

      switch (repeat) {

        case OFF: {

          repeatIndicator
                  .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          tint = inactiveColor;

          break;
        }

        case ONE_TRACK: {

          repeatIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

          tint = activeColor;

          break;
        }

        case ALL_TRACKS: {

          repeatIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));

          tint = activeColor;

          break;
        }

        default: {

          repeatIndicator
                  .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

          return;
        }
      }

      repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE only changes the tint to
   * active and keeps the current icon.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {

    ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    int tint;
    if (shuffleIndicator != null) {

      switch (shuffle) {

        case SEQUENTIAL: {

          shuffleIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

          tint = inactiveColor;

          break;
        }

        case SHUFFLE: {

          tint = activeColor;

          break;
        }

        default: {

          shuffleIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

            return;
        }

      }

      shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

    }
  }


  /**
   * Stops blinking and forces the time label visible, so stopping during the invisible phase does
   * not leave it hidden; nothing happens until the label has been looked up.
   */
  private void resetBlink() {

    if (blinkTimer != null && timeCurrentView != null) {

      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Posts the first tick after the timer's interval and marks it running, so repeated calls do not
   * queue extra ticks.
   */
  private void startBlink() {

    if (blinkTimer != null) {

      if (!blinkTimer.running) {

        blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
        blinkTimer.running = true;
      }
    }
  }


  /**
   * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE or
   * BUTTON_NEGATIVE; dismissing by Back goes to the cancel listener.
   */
  private void showConfirmDialog(final String message,
      final DialogInterface.OnClickListener responseListener,
      final DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
      .setPositiveButton(android.R.string.ok, responseListener)
      .setNegativeButton(android.R.string.cancel, responseListener)
        .setOnCancelListener(cancelListener).create()
        .show();
  }

  /**
   * One Toast is reused, so quick mode changes replace its message instead of stacking toasts.
   */
  private void showToast(final String message) {

    if (message != null && message.length() > 0) {

      if (toast == null) {

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {

        toast.setText(message);
        toast.show();
      }
    }
  }


  /**
   * Picks the active color, the swatch accent or else the theme's foreground for a dark or light
   * toolbar, derives the inactive color from it, and tints every control. If the theme attribute
   * is 0 and no swatch is given, the previous activeColor is kept.
   */
  private void applyToolbarTheme(final int swatchAccent) {

    if (swatchAccent == -1) {

      final int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {

        final boolean isDarkMode = ThemeUtils.isDarkTheme(this, toolbarTheme);

        activeColor = ThemeUtils.getForegroundColor(isDarkMode);
      }
    } else {

      activeColor = swatchAccent;
    }

    // Inactive falls back to the active color when the toolbar theme attribute is 0.
    inactiveColor = activeColor;

    final int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {

      inactiveColor =
              ThemeUtils.getInactiveColor(ThemeUtils.isDarkTheme(this, toolbarTheme), activeColor);
    }

    ImageView imageView = findViewById(R.id.play);

    if (imageView != null) {

      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.pause);

    if (imageView != null) {

      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(R.id.track_title);

    if (textView != null) {

      textView.setTextColor(activeColor);
    }

    textView = findViewById(R.id.time_current);

    if (textView != null) {

      textView.setTextColor(activeColor);
    }

    imageView = findViewById(R.id.prev);

    if (imageView != null) {

      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.next);

    if (imageView != null) {

      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_shuffle);

    if (imageView != null) {

      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_repeat);

    if (imageView != null) {

      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.time_total);

    if (textView != null) {

      textView.setTextColor(activeColor);

    }

  }

  /**
   * Hands the playlist over through the manager's static slot and asks it to write the JSON file.
   */
  private void savePlaylist() {
    final Intent i = new Intent("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.action.SAVE", null,
            this, Audio447436_PlaylistManager.class);
    i.putExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.FILENAME", "Audio447436_playlist.json");
    Audio447436_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);

  }

  /**
   * On connect, takes the service from the binder, refreshes the controls and blinks when paused
   * on this playlist. It then shares a playlist with the service, and finally a pending autoplay
   * track starts.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updatePlayerControls();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.State.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        final Playlist pl = audioService.getPlaylist();
        if (pl != null && pl.size() != 0) {
          if (playlist.isSameAs(pl)) {
            // From here on the activity and the service hold the same Playlist object.
            playlist = pl;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(pl);
            }
          }
        } else {
          // An empty or missing service playlist is replaced by this screen's list.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // Here a pending track starts without checking the service state, unlike refreshList,
        // which starts it only when the service is stopped or paused on another playlist.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        } else if (shouldAutoPlay) {
          playTrackAt(0);
          shouldAutoPlay = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      // Only the flag is cleared; audioService itself is not reset here.
      serviceBound = false;
    }
  };

  /**
   * On connect, makes audio_cache.dat the active cache, merges the per-screen cache file into it
   * through AudioCacheLoader, then starts a CacheSyncTask to reconcile the list with the files.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;

      final AudioCacheService service = audioCacheService;

      if ("audio_cache.dat".length() > 0) {

        // If we changed the cache filename, then we should save our current cache (if any) as the new file name.

        if (service.currentCache != null) {

          // A cache already named audio_cache.dat is left as it is.
          if (!"audio_cache.dat".equals(service.currentFileName)) {

            if (service.currentFileName != null && service.currentFileName.length() > 0) {

              // The current cache is saved under its old name and registered with a null value
              // before the switch.
              service.saveCache(service.currentFileName);

              AudioCacheService.registerCache(service.currentFileName, null);
              service.selectCache("audio_cache.dat", false);

            } else {

              // We don't know the old cache filename, so there isn't anything to rename.

              service.selectCache("audio_cache.dat", true);
            }
          }
        } else {

          service.selectCache("audio_cache.dat", false);
        }
      }

      // The per-screen file is merged and deleted unless the service has recorded it as not found
      // or already uses it as its current file.
      if ("Audio447436_cache.dat".length() > 0
          && !AudioCacheService.wasNotFound(service, "Audio447436_cache.dat")
          && !"Audio447436_cache.dat".equals(service.currentFileName)) {

        final Intent loadIntent = new Intent(service, AudioCacheLoader.class);
        loadIntent.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", "Audio447436_cache.dat");
        loadIntent.putExtra("com.dalrevik.chilat.sa.extra.MERGE_AND_DELETE", true);
        service.startService(loadIntent);
      }

      // A new task on each connection; onStop cancels the previous one.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio447436.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  /**
   * Maps service broadcasts to UI changes and ignores all of them unless the service is playing
   * this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.dalrevik.chilat.sa.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.dalrevik.chilat.sa.extra.STATE");
        intent.getIntExtra("com.dalrevik.chilat.sa.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or not a State name.
        switch (AudioService.State.valueOf(state)) {
          // Preparing shows the pause button at once and zeroes the position.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped zeroes the position and blanks the title, unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerControls();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          // Paused starts the elapsed-time blink, which the Preparing, Stopped and Playing cases
          // stop.
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalrevik.chilat.sa.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped until seekBar has been looked up by updatePlayerControls or
        // a Stopped broadcast.
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.dalrevik.chilat.sa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.dalrevik.chilat.sa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackName = intent.getStringExtra("com.dalrevik.chilat.sa.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows no_track; a non-empty one is blanked while the service
        // is stopped, unless the title already shows no_track.
        if (trackName == null || trackName.length() == 0) {
          trackName = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.State.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackName = "";
          }
        }
        setTrackTitle(trackName);
      } else if ("com.dalrevik.chilat.sa.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dalrevik.chilat.sa.broadcast.ERROR".equals(action)) {
        // Errors replace the title text; a missing message changes nothing.
        final String message = intent.getStringExtra("com.dalrevik.chilat.sa.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.dalrevik.chilat.sa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dalrevik.chilat.sa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
   * keeps the stored modes, is synced to the service and shown; NOT_LOADED falls back to
   * expanding, and ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      boolean storedOnService = false;
      if ("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service has no playlist or the old
        // one, and then the new instance is installed on it below.
        storedOnService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Modes are read before the swap and written onto the new list, overriding the modes it
        // arrived with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist pl = Audio447436_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is written back at once, which sets the manager's status to SAVED for
          // onStop.
          savePlaylist();
          if (storedOnService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updatePlayerControls();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.State.Paused) {
            startBlink();
          }
        }
      } else if ("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Without a stored copy the playlist is rebuilt from resources through expandPlaylist.
        expandPlaylist();
      } else if ("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        storedOnService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist pl = Audio447436_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (storedOnService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // The spinner is hidden even when no playlist came back.
        hideRefreshMenu();
      } else if ("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dalrevik.chilat.sa.Audio447436.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String text = intent.getStringExtra("com.dalrevik.chilat.sa.PlaylistManager.extra.STATUS");
        if (text != null) {
          // valueOf throws for a status text that is not a PlaylistStatus name.
          final PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Moves the seek bar and elapsed time to the service position once a second, rescheduling itself
   * only while the service plays and a seek bar is held.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        final int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          // setProgress clamps -1 to the bar's minimum, and the time shows 0:00.
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };
}
