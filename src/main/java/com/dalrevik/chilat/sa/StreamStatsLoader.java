/*
 * load calls fetch and then parse, and reports to the listener exactly once per call. It blocks
 * for up to the timeouts on network I/O, so it cannot run on Android's main thread. fetch keeps
 * only the stream URL's scheme, host and port. parse accepts text only when its first six fields
 * are integers.
 */
package com.dalrevik.chilat.sa;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, the "7.html" at the root of the stream's host and
 * port, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE (the title may itself hold commas). It works on the caller's thread and tells
 * its listener onLoaded with the stats, onResponse(streamUrl, UNREADABLE) for a page that is not
 * in that form, or onResponse(message, UNREACHABLE) when no page could be fetched.
 */
final class StreamStatsLoader {

	interface PlaylistLoadListener {
		void onLoaded(StreamStats stats);
		void onResponse(String rawData, int statusCode);
	}

	/** The server answered, but not with a status page. */
	static final int UNREADABLE = -3;
	/** The status page could not be fetched. */
	static final int UNREACHABLE = -1;

	/**
	 * Applies to the connect and to each blocking read separately, so reading a whole page can
	 * take longer than five seconds.
	 */
	private static final int TIMEOUT_MILLIS = 5000;
	/** The page is one short line; a server that answers with its stream instead is cut off here. */
	private static final int MAX_PAGE_CHARS = 4096;
	/** Status pages are only served to browsers; other clients get the stream itself. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

	final PlaylistLoadListener listener;

	StreamStatsLoader(PlaylistLoadListener listener) {
		this.listener = listener;
	}

	void load(String streamUrl) {
		final String page;
		try {
			page = fetch(streamUrl);
		} catch (IOException ex) {
			listener.onResponse(ex.toString(), UNREACHABLE);
			return;
		}
		// A non-200 answer gives a null page and is reported like a badly formed one, as
		// UNREADABLE with the stream URL.
		final StreamStats stats = page != null ? parse(page) : null;
		if (stats != null) {
			listener.onLoaded(stats);
		} else {
			listener.onResponse(streamUrl, UNREADABLE);
		}
	}

	/** The status page's text, or null when the server answers with anything but 200 OK. */
	private static String fetch(String streamUrl) throws IOException {
		final URL stream = new URL(streamUrl);
		final URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		final HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// getResponseCode is what actually sends the request.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				final StringBuilder page = new StringBuilder();
				final char[] buffer = new char[1024];
				int count;
				// The limit is checked before each read, so the page can overshoot it by up to
				// 1023 chars: at 4095 chars one more full read brings it to 5119.
				while (page.length() < MAX_PAGE_CHARS  &&  (count = reader.read(buffer)) != -1) {
					page.append(buffer, 0, count);
				}
				return page.toString();
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The stats the page's text gives, or null when it does not hold seven fields. */
	@SuppressWarnings("deprecation")
	private static StreamStats parse(String page) {
		// fromHtml strips the page's markup. The split limit of 7 leaves any further commas in the
		// last field: "3,1,10,100,8,128,Song, Part 2" gives the title "Song, Part 2".
		final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			final StreamStats stats = new StreamStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			// The title is not trimmed. A non-numeric value in any of the first six fields makes
			// the NumberFormatException path return null.
			stats.title = fields[6];
			return stats;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
