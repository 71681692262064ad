/*
 * A single-method interface, so a lambda or an anonymous class can implement it.
 */
package com.dalrevik.chilat.sa;

/**
 * Receives the track info found for one item, or null when there is none.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
