/*
 * Each request saves one registered AudioCacheMap. The map is taken from AudioCacheService and not
 * from the intent, so it must be registered under the file name before the save is requested.
 * startForeground runs on every start command, before the request is queued for the worker, and it
 * uses the "audio_cache" notification channel. onDestroy removes the notification.
 */
package com.dalrevik.chilat.sa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService has registered under FILENAME to that file in the app's
 * files, as XML, and tells the outcome by a local broadcast that carries FILENAME. It is started
 * as a foreground service and stays in the foreground until it stops.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread in onDestroy and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // The IntentService base queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The result stays ERROR when no map is registered under the file name.
        String result = "ERROR";
        // A service that is already destroyed writes nothing and reports CANCELLED.
        if (destroyed) {
            result = "CANCELLED";
        } else if (cache != null) {
            // MODE_PRIVATE replaces the whole file with the new contents, and try-with-resources
            // closes it after writeXml flushes.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.writeXml(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends with SAVED, CANCELLED or ERROR; receivers tell the outcome apart by
        // action.
        Intent broadcast = new Intent("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
