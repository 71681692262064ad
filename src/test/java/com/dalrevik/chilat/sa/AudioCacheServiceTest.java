/*
 * Exercises AudioCacheService end to end under Robolectric. Downloads come from a JDK HttpServer
 * on loopback, and every cache broadcast sent through LocalBroadcastManager is logged in order.
 * The helper services that the cache service starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) are created by hand from the start intents Robolectric
 * recorded for them. Tests drive the service through direct calls and start intents, then poll for
 * broadcasts while idling the main looper, where those broadcasts are delivered.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService, with the services it starts run here and downloads served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix; X prefixes extra names and B the cache broadcast actions.
     */
    private static final String P = "com.dalrevik.chilat.sa.", X = P + "extra.", B = P + "AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Records matched broadcasts in arrival order; await and states both scan this list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Holds each /slow response halfway until counted down, so a download stays in progress while
     * a test acts on it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts requests the server answered. The cancel test expects 1, which shows the queued
     * download never reached it.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // .html paths are sent as text/html and everything else as audio/mpeg; paths starting
            // with /gone get 404.
            ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of any length.
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // The body echoes the request's Accept header, so a test can read back from the
                // saved file which Accept value the downloader sent.
                out.write(("audio:" + ex.getRequestHeaders().getFirst("Accept")).getBytes());
                if (path.startsWith("/slow")) {
                    // The flush gets the first bytes to the client, so the download reaches
                    // DOWNLOADING before the wait of up to 10 seconds.
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[100]);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(B + a);
        // IntentFilter matches only when every category of the intent is in the filter, so DEFAULT
        // is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here. The instance is taken from the binder's serviceRef, as a bound
        // client would get it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        // The gate opens first so a held /slow handler can finish; then the service is destroyed
        // and the server stopped without delay.
        gate.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        // Delivers an action with one string extra straight to onStartCommand, with start id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value)).startCommand(0, 1);
    }

    /** Starts, in a service of its own, the next intent the app started for the given class. */
    private ServiceController<? extends Service> run(Class<? extends Service> type) {
        Intent intent;
        // Skips recorded starts for other classes. If none for type is left, getNextStartedService
        // yields null and the loop throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // Each call creates a new service instance that handles only that one intent.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the n-th broadcast of action and returns it. */
    private Intent await(String action, int n) throws InterruptedException {
        // Polls up to 1000 rounds of 10 ms, about 10 seconds. Each round idles the main looper so
        // posted broadcasts reach receiver, then counts the matching ones, so n = 2 returns the
        // second.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : got)
                if (intent.getAction().equals(B + action) && ++seen == n)
                    return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private List<String> states() {
        // Collects the STATUS extra of each STATUS_CHANGE, in order.
        List<String> states = new ArrayList<>();
        for (Intent intent : got)
            if (intent.getAction().equals(B + "STATUS_CHANGE"))
                states.add(intent.getStringExtra(X + "STATUS"));
        return states;
    }

    @Test
    public void downloadsOnceAndPinsThenFindsTheFileInCache() throws Exception {
        String url = base + "a.mp3";
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The second call for the same URL also returns true but records no second start, as the
        // empty queue after the run shows.
        assertTrue(service.download(url, false, true, autoPlay));
        assertTrue(service.download(url, false, true, autoPlay));
        run(FileDownloader.class);
        Intent done = await("DOWNLOADED", 1);
        assertNull(shadowOf(app).getNextStartedService());
        String path = done.getStringExtra(X + "TO_PATH");
        assertEquals(service.getCachePath(url), path);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        byte[] body = new byte[100];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals("audio:audio/*", new String(body, 0, in.read(body)));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states().toString());
        // The item is pinned because the call's third argument was true.
        assertTrue(service.getCacheItem(url).pinned);
        // The autoPlay PendingIntent is the first broadcast the application sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The cache service has left the foreground by the time the download finished.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // Asking again for a cached URL answers with ALREADY_IN_CACHE and the same path, and sets
        // the item to READY instead of downloading it.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE", 1).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // Both requests are recorded before either downloader runs. Each run takes the next one,
        // so the 404 comes first and the HTML page second.
        send("DOWNLOAD", "FROM_URI", base + "gone.mp3");
        send("DOWNLOAD", "FROM_URI", base + "page.html");
        run(FileDownloader.class);
        assertTrue(await("ERROR", 1).getStringExtra(X + "FILE").startsWith("404"));
        run(FileDownloader.class);
        // A 200 reply whose Content-Type is text/html is refused as well, and no file is kept
        // under its cache path.
        assertTrue(await("ERROR", 2).getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "page.html").state);
        assertFalse(new File(service.getCachePath(base + "page.html")).exists());

        // With no active network, download refuses at once and returns false.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "b.mp3", false, false, null));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsTheQueuedOne() throws Exception {
        String slow = base + "slow.mp3", queued = base + "q.mp3";
        service.download(slow);
        service.download(queued);
        // run takes the first recorded start, the one for slow.mp3.
        ServiceController<? extends Service> downloader = run(FileDownloader.class);
        await("DOWNLOADING", 1);
        // The next recorded start, for q.mp3, goes to the same downloader instance, which queues
        // it behind the running one.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        for (String url : new String[] {queued, slow}) {
            // Cancels the queued URL first, then the running one, while slow's response is still
            // held.
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", url);
            downloader.withIntent(cancel).startCommand(0, 3);
        }
        // Releasing the gate lets the held request end. Polling for up to about 5 seconds then
        // waits for the queued item to reach CANCELLED.
        gate.countDown();
        for (int i = 0; i < 500 && service.getCacheItem(queued).state != CacheItem.CacheState.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
        // Only slow.mp3 was ever requested.
        assertEquals(1, hits.get());
        assertFalse(new File(service.getCachePath(slow)).exists());
        // Neither the final file nor its ".tmp" partner is left behind.
        assertFalse(new File(service.getCachePath(slow) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheFileAndAGoneFileResetsAtOnce() throws Exception {
        String url = base + "d.mp3", gone = base + "g.mp3";
        // Only url's entry points at this file; gone's path names a file next to it that does not
        // exist.
        File file = new File(service.getCacheDirectory(), "d.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        for (String key : new String[] {url, gone}) {
            service.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            service.currentCache.putPath(key, key.equals(url) ? file.getPath() : file.getPath() + ".x");
            service.setItemPinned(key, true);
        }
        // A delete whose file is already missing unpins the item and resets it to READY by the
        // time send returns, without waiting on the looper.
        send("DELETE", "FROM_URI", gone);
        assertFalse(service.getCacheItem(gone).pinned);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(gone).state);

        send("DELETE", "FROM_URI", url);
        // A delete that removes a file is reported by DELETED, carrying the removed path.
        assertEquals(file.getPath(), await("DELETED", 1).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).pinned);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savesAndLoadsTheCacheAndAMissingFileIsAnError() throws Exception {
        service.setItemStatus(base + "s.mp3", CacheItem.CacheState.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "c.dat");
        // AudioCacheSaver writes the map under the name given and reports that name with SAVED.
        run(AudioCacheSaver.class);
        assertEquals("c.dat", await("SAVED", 1).getStringExtra(X + "FILENAME"));

        // With null registered for c.dat, selecting it shows nothing for s.mp3 until
        // AudioCacheLoader, started by the select, has read the saved file back.
        AudioCacheService.registerCache("c.dat", null);
        service.selectCache("c.dat", false);
        assertFalse(service.isQueued(base + "s.mp3"));
        run(AudioCacheLoader.class);
        await("LOADED", 1);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(base + "s.mp3").state);

        // A file that was never saved ends in an ERROR broadcast from the loader.
        send("LOAD_CACHE", "FILENAME", "none.dat");
        run(AudioCacheLoader.class);
        assertEquals("", await("ERROR", 1).getStringExtra(X + "FILE"));
    }

    @Test
    public void updaterRecordsADownloadMadeForAnotherCacheFile() throws Exception {
        String url = base + "u.mp3";
        // The download starts while other.dat is the current cache file, and the current name
        // switches before the download completes.
        service.currentFileName = "other.dat";
        service.download(url);
        service.currentFileName = "mine.dat";
        run(FileDownloader.class);
        String path = await("DOWNLOADED", 1).getStringExtra(X + "TO_PATH");
        // AudioCacheUpdater repeats the DOWNLOADED broadcast and records the finished download in
        // the file it was made for, other.dat. The entry there is DOWNLOADED, carries the path and
        // is pinned even though the one-argument download was used.
        run(AudioCacheUpdater.class);
        assertEquals(path, await("DOWNLOADED", 2).getStringExtra(X + "TO_PATH"));
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("other.dat"))) {
            CacheItem item = AudioCacheMap.readXml(in, 10).getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertEquals(path, item.path);
            assertTrue(item.pinned);
        }
    }
}
