/*
 * Runs the stats loader in the background and hands back whatever result its callbacks left
 * behind.
 */
package com.dalrevik.chilat.sa;

/**
 * Reads a live stream's listener stats through StreamStatsLoader, given the stream's URL. The stats
 * go to onInfo as an HtmlInfo; a status page that cannot be read goes to onHtmlError with the
 * stream's URL, the address the screen then keeps from fetching again; a server that cannot be
 * reached goes to onError.
 */
class HtmlInfoTask extends TrackInfoTask<String> implements StreamStatsLoader.PlaylistLoadListener {
	/** Set by the loader, which reports on this task's worker thread. */
	private Object result;

	HtmlInfoTask(Listener listener, AudioItem item) {
		super(listener, item);
	}

	@Override
	protected Object doInBackground(String... params) {
		// The task's single parameter is the stream URL; the return value is null when load
		// returns without calling either callback.
		new StreamStatsLoader(this).load(params[0]);
		return result;
	}

	@Override
	public void onLoaded(StreamStats stats) {
		result = new HtmlInfo(stats);
	}

	@Override
	public void onResponse(String rawData, int statusCode) {
		// Any status other than UNREADABLE passes the raw text on as the result itself, a String
		// rather than an HtmlError.
		result = statusCode == StreamStatsLoader.UNREADABLE ? new HtmlError(rawData) : rawData;
	}
}
