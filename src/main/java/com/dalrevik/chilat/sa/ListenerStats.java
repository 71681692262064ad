/*
 * Plain holder of stream server stats, with one shared all-default instance standing for no stats.
 */
package com.dalrevik.chilat.sa;

/**
 * What a live stream server reports about its stream: status (0 offline), listener counts,
 * bitrate and the title now playing.
 */
class ListenerStats {
	/** The placeholder for "no stats": callers compare against it by identity. */
	private static final ListenerStats EMPTY = new ListenerStats();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String title;

	/**
	 * Always the same instance, whose counts are 0 and whose title is null, so getTitle gives an
	 * empty string.
	 */
	static ListenerStats empty() {
		return EMPTY;
	}

	/** The title now playing, or "" when the server gave none. */
	String getTitle() {
		return title != null ? title : "";
	}
}
