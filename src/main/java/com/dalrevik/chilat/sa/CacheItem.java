/*
 * Holds one cache entry as plain public fields, with state NONE and empty strings until they are
 * set.
 */
package com.dalrevik.chilat.sa;

/**
 * One entry of an AudioCacheMap: the audio URL, the path of its downloaded file and what the
 * cache knows about it. fileName is the last segment of path.
 */
public class CacheItem {

    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean internal;
    public String url = "";
    public String path = "";
    public boolean pinned;
    public int priority;
    public int size;
    public boolean available;
    public int position;

    /**
     * Returns a new item on each call, so a caller may change it without affecting anyone else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field one by one; they are primitives, enum constants and immutable strings, so
     * the copy shares nothing changeable with this item, and any new field must be added here too.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.internal = internal;
        item.url = url;
        item.path = path;
        item.pinned = pinned;
        item.priority = priority;
        item.size = size;
        item.available = available;
        item.position = position;
        return item;
    }
}
