/*
 * Callback interface that passes an entry's key and its newly set state.
 */
package com.dalrevik.chilat.sa;

/**
 * Told by an AudioCacheMap whenever the state of one of its entries is set.
 */
interface CacheStatusListener {

    void onStatusChanged(String key, CacheItem.CacheState state);
}
