/*
 * A plain holder whose fields TrackInfoTask.readInfo fills directly.
 */
package com.dalrevik.chilat.sa;

/**
 * Artist, album and year read from a track's own metadata; each is null when the track has none.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
