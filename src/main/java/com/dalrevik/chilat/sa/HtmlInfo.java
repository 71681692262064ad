/*
 * Wraps one ListenerStats, set once, as a TrackInfo result.
 */
package com.dalrevik.chilat.sa;

/**
 * Track info for a live stream: the listener stats read from the stream server's status page.
 */
class HtmlInfo extends TrackInfo {
	final ListenerStats stats;

	HtmlInfo(ListenerStats stats) {
		this.stats = stats;
	}
}
