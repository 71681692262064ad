/*
 * Robolectric tests for the track-info tasks. HtmlInfoTask reads a live stream's status page from
 * a local HttpServer, and AssetInfoTask reads asset metadata through ShadowMediaMetadataRetriever.
 * setUp serves /7.html on a free loopback port; the handler records the User-Agent, can block on
 * release while hold is set, and answers with page or an empty 404. Each task reports through a
 * Recorder, and await idles the main looper until a callback arrives. The stream URI has a
 * different path, so a success shows the task derives the status page address from the stream's
 * host and port.
 */
package com.dalrevik.chilat.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/** The status page served at /7.html; null answers 404. */
	private volatile String page;
	/**
	 * User-Agent header of the latest request, checked after a successful fetch.
	 */
	private volatile String userAgent;
	/**
	 * Lets a held handler go; it is counted down in the cancel test and in tearDown, and the
	 * handler gives up after 5 s anyway.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Set only by the cancel test, to keep the request in flight while the task is cancelled.
	 */
	private volatile boolean hold;

	/** Records the one callback a task makes. */
	static class Recorder implements TrackInfoTask.Listener {
		String event;
		AudioItem item;
		Object value;

		private void record(String e, AudioItem i, Object v) {
			event = e;
			item = i;
			value = v;
		}

		public void onCancelled(AudioItem i) { record("cancelled", i, null); }
		public void onInfo(AudioItem i, TrackInfo info) { record("info", i, info); }
		public void onHtmlError(AudioItem i, HtmlError error) { record("htmlError", i, error.html); }
		public void onError(AudioItem i, String message) { record("error", i, message); }
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, read back through getAddress(); a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			try {
				if (hold) {
					release.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ignored) {
			}
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, whereas 0 would mean a chunked body, so a null page
			// gives a bare 404.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Counting down first frees any handler still waiting, so stop(0) does not race a blocked
		// exchange.
		release.countDown();
		server.stop(0);
	}

	private AudioItem stream(int port) {
		AudioItem.Builder b = new AudioItem.Builder();
		// The ";stream.mp3" path is not served, so only the derived /7.html address can answer.
		b.uri = "http://127.0.0.1:" + port + "/live;stream.mp3";
		b.title = "Radio";
		b.type = AudioItem.Type.LIVE_STREAM;
		return b.build();
	}

	/**
	 * Returns r even on timeout; the caller's assert on event then fails.
	 */
	private static Recorder await(Recorder r) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (r.event == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return r;
	}

	private Recorder fetch(AudioItem item) throws InterruptedException {
		Recorder r = new Recorder();
		new HtmlInfoTask(r, item).execute(item.uri);
		return await(r);
	}

	@Test
	public void readsStatusPageNextToTheStream() throws Exception {
		// Six numeric fields: current 12, status 1, peak 30, max 100, unique 9 and bitrate 128.
		// The title after them contains commas itself and must come back whole.
		page = "<html><body>12,1,30,100,9,128,Band, The - Song, Part 2</body></html>";
		AudioItem item = stream(server.getAddress().getPort());
		Recorder r = fetch(item);

		assertEquals("info", r.event);
		assertEquals(item, r.item);
		ListenerStats stats = ((HtmlInfo) r.value).stats;
		assertEquals(12, stats.currentListeners);
		assertEquals(1, stats.status);
		assertEquals(30, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(9, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Band, The - Song, Part 2", stats.getTitle());
		// The request must carry a browser-style agent beginning with "Mozilla".
		assertTrue(userAgent.startsWith("Mozilla"));
	}

	@Test
	public void unreadablePageReportsTheStreamUri() throws Exception {
		AudioItem item = stream(server.getAddress().getPort());
		// Three pages that fail: only three fields, comma text with no numbers, and null, which
		// gives a 404. Each must yield htmlError carrying the stream URI.
		for (String body : new String[] {"<html><body>12,1,30</body></html>",
				"<html><body>Welcome, listener, to, our, web, site, today</body></html>", null}) {
			page = body;
			Recorder r = fetch(item);
			assertEquals(body, "htmlError", r.event);
			assertEquals(body, item.uri, r.value);
		}
	}

	@Test
	public void unreachableServerIsAnError() throws Exception {
		int port;
		// Binds a free port and closes it on leaving the try, so connecting there is refused and
		// the task reports onError, not htmlError.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		Recorder r = fetch(stream(port));
		assertEquals("error", r.event);
	}

	@Test
	public void cancelledFetchReportsOnlyCancelled() throws Exception {
		hold = true;
		page = "<html><body>1,1,1,1,1,64,x</body></html>";
		AudioItem item = stream(server.getAddress().getPort());
		Recorder r = new Recorder();
		HtmlInfoTask task = new HtmlInfoTask(r, item);
		task.execute(item.uri);
		// Cancelled while the handler is blocked, then released so a reply does arrive; the only
		// callback must still be onCancelled.
		task.cancel(true);
		release.countDown();
		assertEquals("cancelled", await(r).event);
		assertEquals(item, r.item);
	}

	@Test
	public void assetInfoReadsMetadataAndClosesTheFile() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone1.wav");
		// The shadow looks metadata up by descriptor, offset and length, so this key must match
		// how AssetInfoTask opens the asset.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = "tone1.wav";
		b.type = AudioItem.Type.ASSET;
		Recorder r = new Recorder();
		new AssetInfoTask(r, b.build()).execute(fd);

		assertEquals("info", await(r).event);
		TrackInfo info = (TrackInfo) r.value;
		assertEquals("Tone Maker", info.artist);
		assertEquals("2024", info.year);
		// No album was registered, so the missing key comes back as null.
		assertEquals(null, info.album);
		// An invalid descriptor shows the task closed the asset file after reading it.
		assertFalse(fd.getFileDescriptor().valid());
	}

	@Test
	public void unreadableAssetIsAnError() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("tone2.wav");
		// Makes the shadow retriever throw for this source; the exception's message must reach
		// onError.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(),
				fd.getStartOffset(), fd.getLength()), new IllegalArgumentException("not audio"));
		Recorder r = new Recorder();
		new AssetInfoTask(r, new AudioItem.Builder().build()).execute(fd);
		assertEquals("error", await(r).event);
		assertTrue(((String) r.value).contains("not audio"));
	}
}
