/*
 * Shows the track info dialog for an item without fetched details. It closes the progress dialog,
 * fills in only the title and description, blanks the other fields, then displays the dialog.
 */
package com.dalrevik.chilat.sa;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio447436 owner;
	
	ShowTrackInfoRunnable(Audio447436 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio447436.TRACK_INFO_PROGRESS_DIALOG);
		Audio447436.dismissTrackInfoProgress(owner);
		Audio447436.prepareTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio447436.refreshTrackInfoText(owner);

		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio447436.TRACK_INFO_DIALOG);

	}
	
}
