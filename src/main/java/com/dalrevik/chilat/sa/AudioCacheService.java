/*
 * Keeps one in-memory audio cache map as the current one and carries out downloads, saves and
 * loads by starting helper services with intents, then tracks their outcomes through local
 * broadcasts. Requests arrive as start-command actions or as CacheApi calls through the binder
 * returned by onBind. download() starts FileDownloader, counts the download and marks its key
 * pending; the downloader, loader, saver and updater receivers update the map, lower the count,
 * and at zero save the map if it changed and leave the foreground. A static map of caches keyed by
 * file name lets maps be found by name across service instances. Status changes from the current
 * map stamp lastChangeTime, which is compared with lastSaveTime to decide whether a save is due.
 */
package com.dalrevik.chilat.sa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheApi method works on currentCache and returns an empty string, false, or an empty item
 * when it is null; every result of a helper service comes back as a local broadcast to one of the
 * four receivers registered in onCreate.
 */
public class AudioCacheService extends Service implements CacheApi {



    /**
     * The map that every CacheApi call reads or changes. The constructor creates it, onCreate
     * replaces a null or empty placeholder, selectCache and a merging LOADED swap it, and
     * onDestroy sets it to null.
     */
    AudioCacheMap currentCache;
    /**
     * Static, so maps registered by one service instance remain reachable by name from the next
     * instance in the same process. It is created on the first registerCache call and stays null
     * until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the current map belongs to. Downloads started here carry it, so the
     * downloader receiver can tell its own results (main task) from those of another cache; save
     * and load requests without a name fall back to it.
     */
    String currentFileName = "";

    /**
     * Name of the save in progress. startSaving refuses a second save of the same name while it is
     * set, and the saver receiver clears it when SAVED, CANCELLED or ERROR arrives for that name.
     */
    private String savingFileName;
    /**
     * Name of the load in progress. loadCache ignores a repeat request for the same name until the
     * loader receiver clears it.
     */
    private String loadingFileName;
    /**
     * Name of a cache to load once the current save ends; the saver receiver loads it after any
     * save outcome, and it is cleared whenever a load for that name starts or finishes.
     */
    private String queuedFileName = "";

    /**
     * Raised once per download that download() starts and lowered once per end event (done,
     * cancelled, error) for a main-task or pending key. At zero the cache is saved and the service
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Milliseconds of the last status change or completed load; isCacheChanged reports unsaved
     * changes when it is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED, so a cancelled or failed save leaves the map counted
     * as changed and the next saveCurrentCache tries again.
     */
    private long lastSaveTime;

    /**
     * Keys with a download in flight. It is set back to null whenever it becomes empty, so
     * isPending checks for null before looking up a key.
     */
    private Set<String> pendingDownloads;

    /**
     * Receivers are created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep a second onCreate call from registering twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets every status change forwarded by cacheStatusListener when it is not null.
     */
    private CacheStatusListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, so all
     * new maps start with the same value.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * A null map removes the entry for the name instead of storing null, and a null or empty name
     * is ignored, so the static map never holds an empty key.
     */
    public static void registerCache(String filename, @Nullable AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            // Lazily creates the concurrent map on the first registration; getCache returns null
            // for every name before that.
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (map != null)
                    caches.put(filename, map);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name never registered or
     * since removed.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && caches != null)
            return caches.get(filename);
        return null;
    }

    /**
     * Reads the flag written by markNotFound from the private "AudioCacheService" preferences; the
     * name must be non-null because its length is read first, and an empty name gives false
     * without reading preferences.
     */
    static boolean wasNotFound(@NonNull Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
                return sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Records that the cache file of this name was not found or has been merged away, by writing
     * "notfound_" plus the name as true; apply() writes in the background, so the flag reaches
     * disk after this returns.
     */
    private static void markNotFound(@NonNull Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor;
                editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+ filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Interface implementation
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            // Stamping the change time here is what makes isCacheChanged true, so the next
            // saveCurrentCache actually writes the map; then the change goes out as a
            // STATUS_CHANGE broadcast and to the optional listener.
            lastChangeTime = System.currentTimeMillis();
            broadcastUpdate(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Every map this service adopts gets this callback, so file deletions made by the map report
     * back here: success becomes a DELETED broadcast and failure an ERROR broadcast whose message
     * names the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, toPath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Asks the current map for the URL recorded for the key; with no current map the answer is an
     * empty string.
     */
    @Override
    public String getUrlFile(String keyUrl) {
        if (currentCache != null) {
            return currentCache.getUrl(keyUrl);
        }
        return "";
    }

    /**
     * Plain download: the cache check is kept, nothing plays on completion and no intent is sent.
     */
    public boolean download(String keyUrl) {
        return download(keyUrl, false, false, null);
    }

    /**
     * Returns true when the key is already pending (no second downloader starts), when the file is
     * already on disk, or when a download was started; returns false with no current map, a null
     * or empty key, or when NetworkChecker refuses.
     */
    @Override
    public boolean download(String keyUrl, boolean overwrite, boolean autoPlay, @Nullable PendingIntent autoPlayIntent) {
        if (isPending(keyUrl))
            return true;
        if (currentCache != null) {
            if (keyUrl != null && keyUrl.length() > 0) {
                // With overwrite set the on-disk check is skipped and a fresh download starts even
                // for a cached key.
                if (!overwrite && currentCache.containsFile(keyUrl)) {
                    String tempPath = currentCache.getFilePath(keyUrl);
                    File file = new File(tempPath);
                    // The map may list a key whose file is gone; in that case the code falls
                    // through and downloads it again.
                    if (file.exists()) {
                        // Already downloaded
                        currentCache.setStatus(keyUrl, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(keyUrl, tempPath);
                        return true;
                    }
                }
                // not already downloaded - download
                if (NetworkChecker.isAllowed()) {
                    // Only a download that starts adds one to activeDownloads: a file already in
                    // the cache and a refused request return without counting.
                    startDownloadForeground(getNotificationBuilder().setContentText("").build());
                    // The item is marked QUEUED before the downloader starts, so listeners see it
                    // queued before any DOWNLOADING broadcast can arrive.
                    currentCache.setStatus(keyUrl, CacheItem.CacheState.QUEUED);
                    String parentPath =  currentCache.getDirectory();
                    File parentDir = new File(parentPath);
                    // The cache directory must exist before the downloader writes into it; mkdirs
                    // does nothing when it already exists.
                    parentDir.mkdirs(); // Create directory if not exists

                    String tempPath = currentCache.getTempPath(keyUrl);
                    // Records the temporary path for the key in the map before the download
                    // starts, while TO_PATH below carries the map's file path for the key.
                    currentCache.putPath(keyUrl, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", keyUrl);
                    intent.putExtra("com.dalrevik.chilat.sa.extra.TO_PATH", currentCache.getFilePath(keyUrl));
                    intent.putExtra("com.dalrevik.chilat.sa.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY", autoPlay);
                    // Carries the owning cache name so that, if currentFileName changes before the
                    // download ends, the result is recognized as belonging to another cache and
                    // routed to the updater.
                    intent.putExtra("com.dalrevik.chilat.sa.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.dalrevik.chilat.sa.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null)
                        intent.putExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    intent.putExtra("com.dalrevik.chilat.sa.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dalrevik.chilat.sa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Marking the key pending after the downloader starts makes a repeat call for
                    // the same key return early at the top of this method until an end event
                    // removes it.
                    addPendingDownload(keyUrl);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A key counts as queued when the current map tracks it at all, whatever its state.
     */
    @Override
    public boolean isQueued(String keyUrl) {
        if (currentCache != null) {
            return currentCache.isTracked(keyUrl);
        }
        return false;
    }

    /**
     * Reflects the map's record only; the file on disk is not checked here, unlike download().
     */
    @Override
    public boolean isCached(String keyUrl) {
        if (currentCache != null) {
            return currentCache.containsFile(keyUrl);
        }
        return false;
    }

    @Override
    public String getCachePath(String keyUrl) {
        if (currentCache != null) {
            return currentCache.getFilePath(keyUrl);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * The setters below delegate to the current map and do nothing when there is none; status
     * changes they cause reach cacheStatusListener and so stamp lastChangeTime.
     */
    @Override
    public void setItemStatus(String keyUrl, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(keyUrl, state);
        }
    }

    @Override
    public void setItemStatusSized(String keyUrl, int sz, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatusSized(keyUrl, sz, state);
        }
    }

    @Override
    public void setItemPinned(String keyUrl, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(keyUrl, pinned);
        }
    }

    public void setAvailable(String keyUrl, boolean available) {
        if (currentCache != null) {
            currentCache.setAvailable(keyUrl, available);
        }
    }

    public void setPosition(String keyUrl, int ms) {
        if (currentCache != null) {
            currentCache.setPosition(keyUrl, ms);
        }
    }

    @Override
    public void setItemPriority(String keyUrl, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(keyUrl, priority);
        }
    }

    /**
     * Returns true whenever the map lists the key and the network check passes, even though the
     * file deletion finishes later in FileDeleteTask and may fail; the outcome arrives as DELETED
     * or ERROR. Returns false with no map, an empty key, a refused network check, or an unknown
     * key.
     */
    @Override
    public boolean deleteCache(final String keyUrl) {
        if (currentCache != null) {
            if (keyUrl != null && keyUrl.length() > 0) {
                if (NetworkChecker.isAllowed()) {
                    if (currentCache.containsFile(keyUrl)) {
                        final String filePath = currentCache.getFilePath(keyUrl);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        // On success the item is unpinned and set back to READY
                                        // before DELETED goes out, so listeners reading the item
                                        // see the reset state.
                                        if (deleted) {
                                            currentCache.setPinned(keyUrl, false);
                                            currentCache.setStatus(keyUrl, CacheItem.CacheState.READY);
                                            broadcastDeleted(keyUrl, filePath);
                                        } else
                                            broadcastErrorMessage(keyUrl, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }).execute(filePath);

                            } else
                            {
                                // The file is already gone, so only the map entry is reset, and no
                                // broadcast is sent.
                                currentCache.setPinned(keyUrl, false);
                                currentCache.setStatus(keyUrl, CacheItem.CacheState.READY);
                            }
                        }
                        // A key whose recorded path is null or empty reaches this point untouched
                        // and still returns true.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String keyUrl) {
        if (currentCache != null) {
            return currentCache.getItem(keyUrl);
        }
        return CacheItem.empty();
    }

    /**
     * Creating the map here lets CacheApi calls work before onCreate; its status listener is
     * attached only in onCreate.
     */
    public AudioCacheService() {

        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    /**
     * Handles saver results only for the name in savingFileName, so results of other saves are
     * ignored. Each outcome clears savingFileName, which allows the next save, and starts the load
     * waiting in queuedFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime forward; with a change at 5000 ms
                    // and this save at 6000 ms, isCacheChanged turns false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts. A result applies to the current map when its cache name
     * equals currentFileName (main task) or when the current map tracks the URL; end events
     * (DOWNLOADED, CANCELLED, ERROR) lower activeDownloads only for main-task or pending keys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.AUDIO_CACHE_FILENAME");
            boolean isMainTask = filename != null && filename.equals(currentFileName);
            if ("com.dalrevik.chilat.sa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainTask || currentCache.isTracked(fromUrl)) {
                        String toPath = intent.getStringExtra("com.dalrevik.chilat.sa.extra.TO_PATH");
                        currentCache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started elsewhere become pending here too; activeDownloads is
                        // clamped at zero on every end event, so a key made pending without an
                        // increment cannot drive the count below zero.
                        addPendingDownload(fromUrl);
                        broadcastDownloading(fromUrl, toPath);
                    }
                }
            }
            if ("com.dalrevik.chilat.sa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainTask || currentCache.isTracked(fromUrl)) {
                        String toPath = intent.getStringExtra("com.dalrevik.chilat.sa.extra.TO_PATH");
                        // Downloaded items are pinned before their status changes, so the
                        // DOWNLOADED status change already sees the item pinned.
                        currentCache.setPinned(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled autoplay target throws CanceledException, which
                                    // is swallowed so the rest of the completion still runs.
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) { }
                            }
                        }

                        // Must be computed before the key is removed below, because isPending
                        // would be false afterwards and the count would never drop.
                        boolean activeReduced = isMainTask || isPending(fromUrl);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);

                        if (activeReduced) {
                            activeDownloads--;
                            // The last active download has ended: the map is saved if it changed,
                            // and stopForeground(true) removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result from another cache goes to AudioCacheUpdater even when the current
                    // map also tracks the URL; it needs a non-empty cache name, URL and path.
                    if (!isMainTask)
                    {
                        // Download belongs to another cache: let the updater record it there
                        String toPath = intent.getStringExtra("com.dalrevik.chilat.sa.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.dalrevik.chilat.sa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                Bundle bundle = intent.getExtras();
                                // All extras of the downloader intent, including any autoplay
                                // intent, are copied first; the three explicit extras then set the
                                // cache name, key and path.
                                updateIntent.putExtras(bundle);
                            };
                            updateIntent.putExtra("com.dalrevik.chilat.sa.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.dalrevik.chilat.sa.extra.KEY", fromUrl);
                            updateIntent.putExtra("com.dalrevik.chilat.sa.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.dalrevik.chilat.sa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainTask || currentCache.isTracked(fromUrl)) {
                        long progressBytes = intent.getLongExtra("com.dalrevik.chilat.sa.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dalrevik.chilat.sa.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalrevik.chilat.sa.extra.TO_PATH");
                        // Reduces the path to its last segment for the notification text:
                        // "/a/b/song.mp3" gives "song.mp3"; backslashes are searched only when no
                        // '/' exists, and a path without either is used whole.
                        String simpleName = "";
                        if (toPath != null) {
                            simpleName = toPath;
                            int cx = simpleName.lastIndexOf('/');
                            if (cx < 0)
                                cx = simpleName.lastIndexOf('\\');
                            if (cx >= 0)
                                simpleName = simpleName.substring(cx + 1);
                        }

                        // Both byte counts default to 0 when missing, which gives setProgress(0,
                        // 0, false).
                        Notification notif = getNotificationBuilder().setContentText(simpleName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            }
            // A cancelled download follows the same pending and count steps as a completed one but
            // sends no broadcast of its own; the CANCELLED status change is the only signal.
            if ("com.dalrevik.chilat.sa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainTask || currentCache.isTracked(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        boolean activeReduced = isMainTask || isPending(fromUrl);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeReduced) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dalrevik.chilat.sa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isMainTask || currentCache.isTracked(fromUrl)) {
                        currentCache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        // A downloader message goes out as an ERROR broadcast with the text in the
                        // FILE extra; without one, the generic error broadcast with an empty FILE
                        // is sent.
                        String errorMessage = intent.getStringExtra("com.dalrevik.chilat.sa.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalrevik.chilat.sa.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        boolean activeReduced = isMainTask || isPending(fromUrl);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeReduced) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to loader results. A plain LOADED applies only to currentFileName; a LOADED with
     * MERGE_AND_DELETE folds the current map into the map loaded under another name, makes that
     * map current, then deletes and forgets the other name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0)
                        {
                            // Merging the current cache file into itself is skipped.
                            if (filename.equals(currentFileName))
                                return;
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = cacheStatusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        // The current map's items are merged into the loaded map,
                                        // which then becomes current and is registered under
                                        // currentFileName, so the merged data lives under the
                                        // current name.
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }
                                // The merged-away cache file is deleted from the app's private
                                // files directory; the delete result is ignored.
                                File xmlFile = getFileStreamPath(filename);
                                String xmlPath = xmlFile.getAbsolutePath();
                                if (xmlFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(xmlPath);
                                }
                                // The old name is flagged as not found and dropped from the static
                                // map, so wasNotFound reports true for it and getCache returns
                                // null.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                // Stamping the change time makes the next saveCurrentCache write
                                // the merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName))
                    {
                        // loadingFileName still holds this name here, so if selectCache finds no
                        // registered map and calls loadCache, that call returns early instead of
                        // starting the same load again; clearing it only afterwards is what
                        // prevents the loop.
                        selectCache(filename, true);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge only sets the not-found flag; no error broadcast is
                // sent and loadingFileName is left alone.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are silent; only the load being tracked reports an error
                // and clears loadingFileName.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater for downloads that belonged to another cache. A key
     * still pending was counted here, so its end removes it and lowers activeDownloads; for
     * example, a download started under cache A whose result arrives after switching to B, with B
     * not tracking the URL, is settled only here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalrevik.chilat.sa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalrevik.chilat.sa.extra.PATH");
                    if (intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    // A key settled by the downloader receiver is no longer pending, so this check
                    // keeps the count from dropping twice for one download.
                    boolean activeReduced = isPending(key);

                    if (activeReduced) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, toPath);
                }
            } else if ("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrevik.chilat.sa.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean activeReduced = isPending(key);
                    if (activeReduced) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.dalrevik.chilat.sa.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        boolean activeReduced = isPending(key);
                        if (activeReduced) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }
    /**
     * Order matters: NetworkChecker must be ready before download() asks it, the broadcast manager
     * before any receiver registers, and on Android O and later the "audio_cache" channel must
     * exist before startForeground posts a notification on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        NetworkChecker.init(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // The channel is quiet: low importance, hidden on the lock screen, no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.emptyCache instance is replaced by a fresh map
        // owned by this service.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        }
        // Attached here because the constructor runs before the broadcast manager exists and
        // status changes are rebroadcast through it.
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dalrevik.chilat.sa.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalrevik.chilat.sa.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalrevik.chilat.sa.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalrevik.chilat.sa.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalrevik.chilat.sa.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalrevik.chilat.sa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the save and load names when the receivers register clears any earlier
                // state, so the first save or load is never blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalrevik.chilat.sa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalrevik.chilat.sa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Each start request must carry an action; a recognized action is dispatched by string and any
     * other is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalrevik.chilat.sa.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.dalrevik.chilat.sa.AudioCache.action.SAVE_CACHE")) {
            // Save cache map with specified name, or default
            String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
            // With no name given the current file name is used; if both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean changedOnly = intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save runs only when a change came after the last
            // confirmed save; without it the map is always saved.
            if (!changedOnly || isCacheChanged())
                saveCache(filename);
        } else if (action.equals("com.dalrevik.chilat.sa.AudioCache.action.LOAD_CACHE")) {
            // Load cache map with specified name, or default
            // Default is currentFileName
            String filename = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadCache(filename);
        } else if (action.equals("com.dalrevik.chilat.sa.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dalrevik.chilat.sa.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalrevik.chilat.sa.extra.AUTOPLAY_INTENT");
            // Routes the extras into the same download path the CacheApi uses, so pending, count
            // and cache checks apply alike.
            download(fromUrl, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.dalrevik.chilat.sa.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.dalrevik.chilat.sa.extra.FROM_URI");
            deleteCache(fromUrl);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated just to
        // redeliver a start request.
        return Service.START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new ServiceBinder holding this service, through which bound clients reach the
        // CacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown; the save names are
     * cleared so saveCurrentCache is not blocked by an earlier save, and that save registers the
     * map in the static map, so it remains reachable after this instance drops it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (currentCache != null) {
            // Detaching the callbacks keeps the still-registered map from calling into this
            // destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * An unknown name gets a fresh registered map and a load; when LOADED for the current name
     * arrives it calls this again and finds the registered entry. A known name is adopted with
     * this service's callbacks, and with mergeRequested the previous current map's items are
     * merged into it.
     */
    void selectCache(String filename, boolean mergeRequested)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        }
        else
        {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = cacheStatusListener;
            if (mergeRequested && currentCache != null && cache != currentCache)
            {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set last, so the loadCache call above does not depend on the name change.
        currentFileName = filename;
    }
    /**
     * Saves unconditionally; a null or empty name is ignored in startSaving.
     */
    void saveCache(@Nullable String filename)
    {
        startSaving(filename, currentCache);
    }

    /**
     * A null or empty name, or the name already loading, is ignored; loadingFileName is set before
     * the loader starts so results can be matched to this request.
     */
    void loadCache(@Nullable String filename)
    {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms gives true; equal times, including both
     * still at 0, give false.
     */
    private boolean isCacheChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used at download ends and in onDestroy, so the map is written only when there are unsaved
     * changes.
     */
    private void saveCurrentCache()
    {
        if (isCacheChanged())
        {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * A save of the name already being saved is skipped. The map is registered under the name
     * before the saver starts, so it can be found by that name through getCache.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Sends the status as its enum name and the key in the FILE extra, so receivers parse the
     * state by name.
     */
    private void broadcastUpdate(String key, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.STATUS", status.name());
        intent.putExtra("com.dalrevik.chilat.sa.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error without a key or message, used when the failing operation reported no text.
     */
    private void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and the text in ERROR_MESSAGE, unlike the downloader error path,
     * which puts its message into FILE.
     */
    private void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalrevik.chilat.sa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalrevik.chilat.sa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUrl, String fromPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalrevik.chilat.sa.extra.TO_PATH", fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dalrevik.chilat.sa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrevik.chilat.sa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalrevik.chilat.sa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every counted download calls startForeground again with the same id, so repeated calls only
     * refresh the one notification.
     */
    private void startDownloadForeground(Notification notif)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * One builder is reused for all notifications, so progress updates change the same builder;
     * download() resets its text to empty before each new start.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            String title = getString(R.string.status_downloading);
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Safe for a null set or null key, both giving false.
     */
    boolean isPending(String keyUrl)
    {
        return pendingDownloads != null && keyUrl != null && pendingDownloads.contains(keyUrl);
    }

    /**
     * A set keeps one entry per key, so marking a key again leaves a single entry while the count
     * rises only through startDownloadForeground.
     */
    private void addPendingDownload(String keyUrl)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(keyUrl);
    }


}
