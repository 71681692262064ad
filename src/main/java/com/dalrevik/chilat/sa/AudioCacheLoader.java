/*
 * Requests are handled on the IntentService worker thread, one at a time. The parsed map is
 * limited to the default cache size, and other components can see it only after registerCache. The
 * destroyed flag is set by onDestroy and read by the worker, so it is volatile.
 */
package com.dalrevik.chilat.sa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files into an AudioCacheMap, registers it with
 * AudioCacheService under that name and tells the outcome by a local broadcast that carries
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same name is used for reading the file, for the registration key and for the
        // broadcast extra.
        String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
        String result;
        // getFileStreamPath resolves the name inside the app's private files directory, and
        // try-with-resources closes the stream on every path.
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            // readXml turns parse failures into IOException, so a malformed file ends as ERROR and
            // not as a crash.
            AudioCacheMap map = AudioCacheMap.readXml(in, AudioCacheService.getDefaultCacheSize());
            // A service stopped while reading registers nothing.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of it.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends with the outcome, for example "...broadcast.LOADED", so receivers filter
        // by action to learn the result.
        Intent broadcast = new Intent("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        // The flag is passed through unchanged and defaults to false; the loader does not act on
        // it.
        broadcast.putExtra("com.dalrevik.chilat.sa.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
