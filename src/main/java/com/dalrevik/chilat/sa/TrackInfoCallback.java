package com.dalrevik.chilat.sa;

/**
 * Fills the track info fields for one item, closes dialog 3 and the progress indicator, then shows
 * dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio447436 owner;
	
	TrackInfoCallback(Audio447436 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
		Audio447436.dismissTrackInfoProgress(owner);
		
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year rather than leaving values from a previous
		// item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The text is refreshed only after every field is set.
		Audio447436.refreshTrackInfoText(owner);
		
		owner.showingTrackInfo = true;
		
		Audio447436.prepareTrackInfoDialog(owner);
		
		owner.showDialog(2);
		
	}
	
}
