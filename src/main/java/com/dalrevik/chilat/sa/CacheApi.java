/*
 * Declares the audio cache's operations, every one keyed by the audio URL: queueing a download,
 * asking whether an entry is queued or cached, finding its file and folder, setting an entry's
 * state, size, pin and priority, deleting it and reading its CacheItem.
 */
package com.dalrevik.chilat.sa;

import android.app.PendingIntent;
import android.support.annotation.Nullable;

/**
 * The audio cache as AudioCacheService offers it: downloads, their files and the state of each
 * entry, keyed by the audio URL.
 */
interface CacheApi {

    String getUrlFile(String keyUrl);

    boolean download(String keyUrl, boolean overwrite, boolean autoPlay, @Nullable PendingIntent autoPlayIntent);

    boolean isQueued(String keyUrl);

    boolean isCached(String keyUrl);

    String getCachePath(String keyUrl);

    String getCacheDirectory();

    void setItemStatus(String keyUrl, CacheItem.CacheState state);

    void setItemStatusSized(String keyUrl, int sz, CacheItem.CacheState state);

    void setItemPinned(String keyUrl, boolean pinned);

    void setItemPriority(String keyUrl, int priority);

    boolean deleteCache(String keyUrl);

    CacheItem getCacheItem(String keyUrl);
}
