/*
 * The URL arrives as the first execute parameter. The metadata, or the text of a RuntimeException,
 * is returned to TrackInfoTask.onPostExecute, and the retriever is released on every path.
 */
package com.dalrevik.chilat.sa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from a remote file, given as its URL.
 */
class StreamInfoTask extends TrackInfoTask<String> {

	StreamInfoTask(Listener listener, AudioItem item) {
		super(listener, item);
	}

	@Override
	protected Object doInBackground(String... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map sends the request with no extra headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readInfo(retriever);
		} catch (RuntimeException ex) {
			return ex.toString();
		} finally {
			release(retriever);
		}
	}
}
