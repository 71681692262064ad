/*
 * Passes loaded stream stats on to the owner's track info display and keeps certain raw responses.
 */
package com.dalrevik.chilat.sa;

final class TrackInfoLoadListener implements StreamStatsLoader.PlaylistLoadListener {
	final AudioItem item;
	final Audio447436 owner;
	
	TrackInfoLoadListener(Audio447436 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	
	
	@Override
	public final void onLoaded(StreamStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onResponse(String rawData, int statusCode) {
		// The raw response is kept in lastBadHtml only for status codes -3 and -1. Any other code
		// leaves it unchanged.
		if (statusCode == -3  ||  statusCode == -1) {
			owner.lastBadHtml = rawData;
		}
	}
	
}
