package com.dalrevik.chilat.sa;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio447436 owner;
	
	UnableToGetTrackInfoRunnable(Audio447436 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio447436.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
