/*
 * Requests with any other action are dropped without a broadcast. The map used is the live
 * registered one when there is one, so the change also shows to its users and is then written over
 * the file. Otherwise the map is read from the file, or is new when the file is missing. Like
 * AudioCacheSaver, it goes into the foreground on each start command and leaves it in onDestroy.
 */
package com.dalrevik.chilat.sa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the one in its
 * file, else a new one) and saves that cache to its file. The outcome is a local broadcast that
 * carries all the request's extras. It is started as a foreground service and stays in the
 * foreground until it stops.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle(getString(R.string.app_name))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns at once, and no broadcast is sent.
        if (!"com.dalrevik.chilat.sa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrevik.chilat.sa.extra.KEY");
        String path = intent.getStringExtra("com.dalrevik.chilat.sa.extra.PATH");
        String result;
        try {
            // The registered map comes first, so a cache that is in use gets the change directly
            // rather than in a copy.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = read(filename);
            if (destroyed) {
                result = "CANCELLED";
            } else {
                // setStatus comes first because it is the only one of the three calls that adds an
                // unknown key. If the cache is full, adding the key can evict the oldest unpinned
                // entry and delete its file.
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.putPath(key, path);
                // Pinning keeps the entry from being evicted later and makes mergeFrom treat it as
                // downloaded.
                cache.setPinned(key, true);
                // The whole cache file is rewritten from the map.
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.writeXml(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            // This covers a failed read of a malformed file as well as a failed write.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A missing file gives a new empty map with the default size and no delete callback; a
     * malformed file throws IOException.
     */
    private AudioCacheMap read(String filename) throws IOException {
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            return AudioCacheMap.readXml(in, AudioCacheService.getDefaultCacheSize());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
