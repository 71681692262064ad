/*
 * Runs as a background task that points a MediaMetadataRetriever at the asset's byte range and
 * hands it to the base task's readInfo.
 */
package com.dalrevik.chilat.sa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from a bundled asset, given as its open descriptor, which is closed
 * afterwards.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(Listener listener, AudioItem item) {
		super(listener, item);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... params) {
		final AssetFileDescriptor fd = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset's range inside the packaged file that the
			// descriptor refers to.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readInfo(retriever);
		} catch (RuntimeException ex) {
			// On a runtime failure, the result is the exception's text instead of the metadata.
			return ex.toString();
		} finally {
			// The retriever and the descriptor are both let go on every path, including failure.
			release(retriever);
			try {
				fd.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
