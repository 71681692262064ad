/*
 * Each value names a stage or an outcome of loading, expanding or saving the playlist, with
 * separate error and cancelled values per operation.
 */
package com.dalrevik.chilat.sa;

/**
 * Where the playlist manager stands with the playlist file: the status it keeps in shared
 * preferences and sends with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
