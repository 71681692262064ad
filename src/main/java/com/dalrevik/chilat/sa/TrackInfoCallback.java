/*
 * Acts as the listener that receives fetched track info for one item. It copies artist, album and
 * year from that info into the owner before showing the dialog.
 */
package com.dalrevik.chilat.sa;

/**
 * Fills the track info fields for one item, closes the progress dialog and indicator, then shows
 * the track info dialog.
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
		
		owner.removeDialog(Audio447436.TRACK_INFO_PROGRESS_DIALOG);
		Audio447436.dismissTrackInfoProgress(owner);
		
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track never stay
		// in the dialog.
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
		
		Audio447436.refreshTrackInfoText(owner);
		
		owner.showingTrackInfo = true;
		
		Audio447436.prepareTrackInfoDialog(owner);
		
		owner.showDialog(Audio447436.TRACK_INFO_DIALOG);
		
	}
	
}
