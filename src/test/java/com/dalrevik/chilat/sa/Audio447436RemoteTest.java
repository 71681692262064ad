/*
 * Runs the playlist screen against a small HTTP server on the loopback address, which serves a
 * live stream's status page and a remote audio file. Setup saves a two-item playlist and an old
 * per-screen cache file before the activity starts. It then waits until both rows show and the old
 * cache file is gone. Each test picks context-menu actions through select, which hands a group id
 * and a row position straight to onContextItemSelected. It then checks the activity fields, the
 * cache and audio services, the toasts or the dialogs that result.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen with a live stream and a remote file, served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio447436RemoteTest {

  private HttpServer server;
  /**
   * Volatile because a test writes it on its own thread while the server's handler thread reads it
   * on each request. The sample holds comma-separated fields, and the last one, the song title,
   * itself contains a comma.
   */
  private volatile String statusPage = "<html><body>5,1,9,50,3,128,Night Song, Live</body></html>";
  /**
   * Counts requests for the status page, so a test can prove that an unreadable page is fetched
   * only once.
   */
  private final AtomicInteger statusHits = new AtomicInteger();
  private AppHost host;
  private Audio447436 activity;
  private String stream;
  private String file;
  private String oldFile;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back below to build the URLs.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      statusHits.incrementAndGet();
      reply(exchange, "text/html", statusPage.getBytes("UTF-8"));
    });
    // Answers with 2048 zero bytes, the length the download test expects of the cached copy.
    server.createContext("/song.wav", exchange -> reply(exchange, "audio/wav", new byte[2048]));
    server.start();
    final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    stream = base + "/stream";
    file = base + "/song.wav";
    // No context serves this path; it appears only as an entry in the old cache file.
    oldFile = base + "/old.wav";
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new AppHost();
    // External storage is mounted and writable, so the cache service can keep downloaded files
    // there.
    org.robolectric.Shadows.shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Saved under the file name the screen loads, so it lists this stream and this file instead of
    // its bundled tracks; the current timestamp makes the saved playlist as new as possible.
    final Playlist.Builder builder = new Playlist.Builder(host.app);
    builder.id = "Audio447436/playlist_0";
    builder.timestamp = System.currentTimeMillis();
    builder.type = Playlist.Type.AUTOMATIC;
    builder.items = new ArrayList<>();
    builder.items.add(item(stream, "Radio", AudioItem.Type.LIVE_STREAM));
    builder.items.add(item(file, "Song", AudioItem.Type.REMOTE_FILE));
    new Playlist.Loader(builder.build()).save(host.app, "Audio447436_playlist.json");
    // The screen's own cache file of an older version, merged into the shared cache at the first start.
    final AudioCacheMap old = new AudioCacheMap(10, null);
    old.setStatus(oldFile, CacheItem.CacheState.DOWNLOADED);
    try (OutputStream out = host.app.openFileOutput("Audio447436_cache.dat", 0)) {
      old.writeXml(out);
    }

    activity = Robolectric.buildActivity(Audio447436.class).setup().get();
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // The second half of the condition waits until the merge has deleted the per-screen cache
    // file, so every test starts after it.
    assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
        && !host.app.getFileStreamPath("Audio447436_cache.dat").exists(), 10000));
  }

  @After
  public void tearDown() throws Exception {
    host.stop();
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
  }

  private static void reply(final com.sun.net.httpserver.HttpExchange exchange, final String type,
      final byte[] body) throws java.io.IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static AudioItem item(final String uri, final String title, final AudioItem.Type type) {
    final AudioItem.Builder builder = new AudioItem.Builder();
    builder.uri = uri;
    builder.title = title;
    builder.description = title + " here";
    builder.type = type;
    return builder.build();
  }

  /**
   * The item id stands for the row position and the group id for the menu action. No menu is
   * built, so any group can be sent for any row.
   */
  private void select(final int group, final int position) {
    final RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  @Test
  public void liveStreamInfoShowsTheListenersAndTheSongNowPlaying() throws Exception {
    // Group 6 asks for track info on row 0, the live stream.
    select(6, 0);
    assertTrue(host.runUntil(() -> activity.showingTrackInfo, 10000));
    // The assertions trace the parse: the first field, 5, is the listener count, the fifth, 3, the
    // unique listeners, the sixth, 128, the bitrate, and everything after the sixth comma stays
    // together as the song title under the item title. Line separators are normalized because the
    // title uses the platform's own.
    assertEquals("Radio\n\nNight Song, Live", activity.trackInfoTitle.replace(System.getProperty("line.separator"), "\n"));
    assertTrue(activity.trackInfoShoutcast.startsWith("Stream is online"));
    assertTrue(activity.trackInfoShoutcast.contains("Listeners: 5 (3 unique)"));
    assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
  }

  @Test
  public void anUnreadableStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
    // Without the comma-separated fields the page can't be read.
    statusPage = "<html><body>Down for maintenance</body></html>";
    select(6, 0);
    // The stream's URI is what gets recorded as bad.
    assertTrue(host.runUntil(() -> activity.lastBadHtml != null, 10000));
    assertEquals(stream, activity.lastBadHtml);
    assertFalse(activity.showingTrackInfo);

    // The second request must be answered without the server: the hit count stays 1 and only the
    // item title shows, with the stream-status text empty and hidden. The wait's result is not
    // asserted; the checks below cover the outcome.
    select(6, 0);
    host.runUntil(() -> activity.showingTrackInfo, 2000);
    assertEquals(1, statusHits.get());
    assertEquals("Radio", activity.trackInfoTitle);
    assertEquals("", activity.trackInfoShoutcast);
    assertEquals(View.GONE, org.robolectric.shadows.ShadowDialog.getLatestDialog()
        .findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void cacheMenuItemsDownloadPlayAndDeleteTheRemoteFile() throws Exception {
    final AudioCacheService cache = host.service(AudioCacheService.class);
    // Group 12 on row 1 downloads the remote file into the cache.
    select(12, 1);
    assertTrue(host.runUntil(() -> cache.getCacheItem(file).state == CacheItem.CacheState.DOWNLOADED, 10000));
    final File copy = new File(cache.getCachePath(file));
    assertEquals(2048, copy.length());

    // After group 18 the cached item's position is expected to be 0.
    select(18, 1);
    assertEquals(0, cache.getCacheItem(file).position);

    // Group 19 deletes the cached copy; the check passes if the entry is gone or its path no
    // longer exists.
    select(19, 1);
    assertTrue(host.runUntil(() -> !copy.exists(), 10000));
    assertFalse(cache.isCached(file) && new File(cache.getCachePath(file)).exists());

    // Group 11 plays row 1, which must play as a file, not a stream, titled Song.
    select(11, 1);
    final AudioService player = host.service(AudioService.class);
    assertTrue(host.runUntil(() -> player.isPlaying(), 10000));
    assertEquals("Song", player.getNowPlayingText());
    assertFalse(player.isStreaming());
  }

  @Test
  public void aScreenCacheFileIsMergedOnceAndNotLookedForAgain() throws Exception {
    final AudioCacheService cache = host.service(AudioCacheService.class);
    // The shared cache lives in audio_cache.dat, and the entry from the old screen file survived
    // the merge.
    assertEquals("audio_cache.dat", cache.currentFileName);
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(oldFile).state);
    // A second start of the screen must not start AudioCacheLoader. The loop drains every queued
    // started-service intent and fails on any for that class.
    Robolectric.buildActivity(Audio447436.class).setup();
    Intent intent;
    while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
      assertNotEquals(AudioCacheLoader.class.getName(), intent.getComponent().getClassName());
    }
  }

  @Test
  public void aDownloadAfterOneAlreadyInCacheLeavesTheForegroundAndSavesTheCache() throws Exception {
    final AudioCacheService cache = host.service(AudioCacheService.class);
    final File saved = host.app.getFileStreamPath("audio_cache.dat");
    select(12, 1);
    // The first download ends with the shared cache saved to disk.
    assertTrue(host.runUntil(() -> saved.exists(), 10000));
    select(12, 1);
    // A second request for an item already in the cache leaves that item READY.
    assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(file).state);
    final File copy = new File(cache.getCachePath(file));
    select(19, 1);
    assertTrue(host.runUntil(() -> !copy.exists(), 10000));
    // Deleted so that the next save can be detected.
    assertTrue(saved.delete());
    final ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo online = network.getActiveNetworkInfo();
    // With no active network this request can't download; the network is restored before the
    // request that downloads and saves again.
    shadowOf(network).setActiveNetworkInfo(null);
    select(12, 1);
    shadowOf(network).setActiveNetworkInfo(online);
    select(12, 1);
    assertTrue(host.runUntil(() -> saved.exists(), 10000));
    // After that download the cache service has left the foreground.
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void aDownloadCancelledFromTheMenuEndsCancelled() throws Exception {
    final AudioCacheService cache = host.service(AudioCacheService.class);
    select(12, 1);
    // Group 13 cancels right after group 12 has started the download.
    select(13, 1);
    assertTrue(host.runUntil(() -> cache.getCacheItem(file).state == CacheItem.CacheState.CANCELLED, 10000));
  }

  @Test
  public void aLiveStreamCannotBecomeASound() {
    // Group 3, the alarm sound, is refused for the live stream with a toast.
    select(3, 0);
    assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    // With storage unmounted, group 2, the notification sound, is refused for the remote file.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    select(2, 1);
    assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
  }
}
