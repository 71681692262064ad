/*
 * Each test sends AudioService start intents through its ServiceController, idles the main looper
 * so posted work and broadcasts run, and then checks three things: the service's getters, the
 * shadow of the newest media player and the ordered list of broadcasts. The player field always
 * points at the most recently created player, so comparing it with a kept reference tells whether
 * playback reused the player or made a new one. Every source reports 1000 ms, which finishTrack
 * idles through to end a track. tearDown clears the audio_cache.dat registration so a cache map
 * installed by one test does not reach the next.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the activity does: bound through its ServiceBinder, handed the playlist
 * the manager expands from the track arrays, and sent start intents; Robolectric's media player
 * plays one second of audio for any source.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private static final String PREFIX = "com.dalrevik.chilat.sa.";
  /**
   * The id the tones are built with; the other-playlist test names it in PLAYLIST_ID.
   */
  private static final String ID = "Audio447436/playlist_0";
  private static final String URL = "http://127.0.0.1/show.mp3";

  private final Context app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private ShadowMediaPlayer player;
  private Playlist playlist;
  /**
   * Raised before every start so each onStartCommand gets a new start id.
   */
  private int startId;

  @Before
  public void setUp() {
    // Every data source gets a 1000 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // Replaced whenever a new MediaPlayer is created.
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    final IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
        "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Stored as a name or as name:value, see describe.
        events.add(describe(intent));
      }
    }, filter);

    // The same START intent is used to build, create and bind the service.
    final Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, bind).create();
    // The tests work on the instance the binder hands out.
    service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
    playlist = tones();
    service.setPlaylist(playlist);
  }

  @After
  public void tearDown() {
    controller.destroy();
    // Drops any cache map a test registered under audio_cache.dat.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  @Test
  public void playsBundledTrackAndReportsItsProgress() {
    // Index 1 of the bundled tones is an asset item.
    send("PLAY", 1);

    // The track change comes first, then its text, then Preparing before Playing.
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:C sharp",
        "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events);
    assertTrue(service.isPlaying());
    assertTrue(player.isReallyPlaying());
    // An asset item is not streamed.
    assertFalse(service.isStreaming());
    // The duration is the provider's 1000 ms.
    assertEquals(1000, service.getDuration());
    assertSame(playlist.getItem(1), service.getCurrentItem());
    // The service mirrors its state into the playlist's playerState.
    assertEquals(AudioService.State.Playing, playlist.playerState);
  }

  @Test
  public void pausesResumesSeeksAndStops() {
    send("PLAY", 0);
    final ShadowMediaPlayer first = player;
    send("PAUSE", -2);
    assertTrue(service.isPaused());

    events.clear();
    // PLAY on the paused track resumes the same player and reports only Playing; the seek then
    // adds POSITION_CHANGED with the requested 500.
    send("PLAY", 0);
    service.seekTo(500);
    idle();
    assertSame(first, player);
    // The position may have moved a little past 500 by the time it is read, so anything under 600
    // is accepted.
    assertTrue(service.getPosition() >= 500 && service.getPosition() < 600);
    assertEquals(Arrays.asList("STATE_CHANGED:Playing", "POSITION_CHANGED:500"), events);

    // Paused on one track, a PLAY for another one (the activity moves the index first) plays it.
    send("PAUSE", -2);
    playlist.setCurrentIndex(2);
    send("PLAY", 2);
    assertTrue(service.isPlaying());
    assertEquals("E", service.getNowPlayingText());
    // The first player has been released, since playback moved to track 2 on a new one.
    assertEquals(ShadowMediaPlayer.State.END, first.getState());

    send("STOP", -2);
    assertTrue(service.isStopped());
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
    // Stopping clears the current item, shows "No track", reports position -1 and calls stopSelf.
    assertNull(service.getCurrentItem());
    assertEquals("No track", service.getNowPlayingText());
    assertEquals(-1, service.getPosition());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void trackEndMovesOnByRepeatMode() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send("PLAY", 2);
    final ShadowMediaPlayer first = player;
    // With ONE_TRACK, the ended track plays again on a new player at the same index.
    finishTrack();
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(player != first && player.isReallyPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // ALL_TRACKS wraps from the last track to the first.
    finishTrack();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With OFF, PREV on the first track stays there. Two NEXTs reach the last track, and its end
    // stops playback on it.
    send("PREV", -2);
    assertEquals(0, playlist.getCurrentIndex());
    send("NEXT", -2);
    send("NEXT", -2);
    assertEquals("E", service.getNowPlayingText());
    finishTrack();
    assertTrue(service.isStopped());
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void remoteFilePlaysFromCacheElseStreams() throws Exception {
    // A 16-byte file in the cache directory is recorded as the downloaded copy of URL in a map
    // registered as audio_cache.dat. The playlist becomes that single REMOTE_FILE item.
    final File copy = new File(app.getCacheDir(), "show.mp3");
    try (FileOutputStream out = new FileOutputStream(copy)) {
      out.write(new byte[16]);
    }
    final AudioCacheMap cache = new AudioCacheMap(10, null);
    cache.setStatus(URL, CacheItem.CacheState.DOWNLOADED);
    cache.putPath(URL, copy.getPath());
    AudioCacheService.registerCache("audio_cache.dat", cache);
    final AudioItem.Builder builder = new AudioItem.Builder();
    builder.uri = URL;
    builder.title = "Show";
    builder.type = AudioItem.Type.REMOTE_FILE;
    playlist.items = Collections.singletonList(builder.build());

    send("PLAY", 0);
    // The player's source is the cached file, so the service is not streaming.
    assertEquals(DataSource.toDataSource(copy.getPath()), player.getDataSource());
    assertFalse(service.isStreaming());

    send("STOP", -2);
    // With the file deleted, the next PLAY streams URL instead and still plays.
    assertTrue(copy.delete());
    send("PLAY", 0);
    assertEquals(DataSource.toDataSource(URL), player.getDataSource());
    assertTrue(service.isStreaming());
    assertTrue(service.isPlaying());
  }

  @Test
  public void mediaErrorsStopAndAreReported() {
    send("PLAY", 0);
    events.clear();
    // Raises a media error on the current player; errorCount counts each failure.
    player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
    idle();
    assertEquals(1, service.errorCount);
    assertTrue(service.isStopped());
    // Stopped comes first: the activity blanks its title on Stopped and then shows the message.
    assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play A440"), events);

    // Asset items are looked for in the playlist's folder; there is none named so.
    playlist.folder = "missing";
    send("PLAY", 1);
    // errorCount now counts both failures.
    assertEquals(2, service.errorCount);
    assertTrue(service.isStopped());
    assertEquals("ERROR:Unable to play C sharp", events.get(events.size() - 1));
  }

  @Test
  public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
    // No playlist is held when the PLAY arrives.
    service.setPlaylist(null);
    final Intent play = intent("PLAY", 2);
    play.putExtra(PREFIX + "extra.PLAYLIST_ID", ID);
    final Intent load = Audio447436_PlaylistManager.createLoadIntent(app, "Audio447436_playlist.json");
    // The manager's load intent travels inside a PendingIntent extra.
    play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    controller.withIntent(play).startCommand(0, ++startId);
    idle();
    // The service sends that PendingIntent, which starts the manager's load, and stays stopped
    // until the list arrives.
    assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    assertTrue(service.isStopped());

    // The manager hands the loaded playlist over on its worker thread.
    fromWorker(() -> AudioService.onPlaylistLoaded(playlist));
    assertSame(playlist, service.getPlaylist());
    // Once the list arrives, it plays the index the PLAY asked for, 2, titled "E".
    assertTrue(service.isPlaying());
    assertEquals("E", service.getNowPlayingText());

    // Later the same list comes again: the service takes it and keeps its place; an empty one is left.
    final Playlist again = tones();
    fromWorker(() -> AudioService.onPlaylistLoaded(again));
    assertSame(again, service.getPlaylist());
    assertEquals(2, again.getCurrentIndex());
    final Playlist empty = tones();
    empty.items = null;
    // onPlaylistExpanded with null items is ignored, and playback goes on.
    fromWorker(() -> AudioService.onPlaylistExpanded(empty));
    assertSame(again, service.getPlaylist());
    assertTrue(service.isPlaying());
  }

  @Test
  public void passingLossOfAudioFocusPausesUntilItReturns() {
    send("PLAY", 0);
    // The listener the service gave with its last focus request.
    final AudioManager.OnAudioFocusChangeListener focus =
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

    // A transient loss pauses, and the regain resumes because auto resume was left on.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(service.isPaused());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(service.isPlaying());

    // The user acting in between (the activity clears auto resume) keeps it paused.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    service.setAutoResume(false);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(service.isPaused());
  }

  /** The bundled tones, expanded from the track arrays as the playlist manager does. */
  private Playlist tones() {
    final Resources res = app.getResources();
    final Playlist p = new Playlist.Expander(ID, "Tones").expand(
        res.getStringArray(R.array.Audio447436_track_files),
        res.getStringArray(R.array.Audio447436_track_titles),
        res.getStringArray(R.array.Audio447436_track_descriptions),
        res.getStringArray(R.array.Audio447436_track_types)).build();
    // Sequential order and no repeat keep the indexes predictable in every test.
    p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    p.repeatMode = Playlist.RepeatMode.OFF;
    return p;
  }

  /**
   * Builds an action aimed at AudioService; -2 leaves out TRACK_INDEX.
   */
  private Intent intent(String action, int index) {
    final Intent i = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
    if (index != -2) {
      i.putExtra(PREFIX + "extra.TRACK_INDEX", index);
    }
    return i;
  }

  /** Starts the service with an action (index -2: no TRACK_INDEX extra) and lets it run. */
  private void send(String action, int index) {
    controller.withIntent(intent(action, index)).startCommand(0, ++startId);
    idle();
  }

  private void finishTrack() {
    // Advancing the looper clock by the 1000 ms duration lets the shadow player complete; the
    // second idle runs what completion posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    idle();
  }

  private void fromWorker(Runnable call) throws InterruptedException {
    // Runs call on a new thread, waits up to 5 seconds, then idles the main looper so whatever the
    // call posted there runs before the asserts.
    final Thread worker = new Thread(call);
    worker.start();
    worker.join(5000);
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String describe(Intent intent) {
    final String action = intent.getAction();
    // Keeps the last segment of the action, such as STATE_CHANGED.
    final String name = action.substring(action.lastIndexOf('.') + 1);
    final Bundle extras = intent.getExtras();
    // The first of these extras present wins: STATE_CHANGED carrying STATE Playing becomes
    // "STATE_CHANGED:Playing".
    for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
      if (extras != null && extras.containsKey(PREFIX + "extra." + key)) {
        return name + ":" + extras.get(PREFIX + "extra." + key);
      }
    }
    return name;
  }
}
