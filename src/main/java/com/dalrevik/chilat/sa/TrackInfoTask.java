/*
 * Subclasses do the lookup in doInBackground and return a TrackInfo, an HtmlError or a message
 * String. onPostExecute runs on the main thread and routes the result to the listener by its type,
 * always with the task's item. readInfo and release are shared helpers for subclasses that read
 * metadata with a MediaMetadataRetriever.
 */
package com.dalrevik.chilat.sa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the info for one item off the main thread and hands the result, with the item, to its
 * Listener: a TrackInfo to onInfo, an HtmlError to onHtmlError, an error message to onError. A
 * cancelled task only calls onCancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	interface Listener {
		void onCancelled(AudioItem item);
		void onInfo(AudioItem item, TrackInfo info);
		void onHtmlError(AudioItem item, HtmlError error);
		void onError(AudioItem item, String message);
	}

	final Listener listener;
	final AudioItem item;

	TrackInfoTask(Listener listener, AudioItem item) {
		this.listener = listener;
		this.item = item;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof TrackInfo) {
			listener.onInfo(item, (TrackInfo) result);
		} else if (result instanceof HtmlError) {
			listener.onHtmlError(item, (HtmlError) result);
		} else {
			listener.onError(item, (String) result);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onCancelled(item);
	}

	/** Reads artist, album and year from a retriever whose data source is set. */
	static TrackInfo readInfo(MediaMetadataRetriever retriever) {
		// Each field is null when the retriever finds no such key.
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		// The catch is there because release is declared to throw IOException. A failure is only
		// printed, so the result already chosen still goes back.
		try {
			retriever.release();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
