/*
 * Keeps CacheItem records per URL in insertion order, within a limit of maxEntries. New keys come
 * in through setStatus and setStatusSized (via obtain), or through mergeFrom and readXml, and all
 * of these go through add, the only place where eviction happens. The other setters ignore unknown
 * keys, so a key must get a status before its path, pin, priority, availability or position can be
 * recorded. The status listener is called after the lock is released, but eviction deletes files
 * and calls the delete callback while the lock is held.
 */
package com.dalrevik.chilat.sa;

import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by audio URL, oldest first. Past maxEntries the oldest unpinned entry is
 * dropped and its file deleted. The map is read and written as XML by AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, so every method holds the map's lock.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean ok);
    }

    /**
     * With a limit of 0, add keeps only the pinned entries and the entry just added.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * setStatus reads this into a local once, so a listener cleared by another thread in the
     * meantime is not called as null.
     */
    public CacheStatusListener statusListener;
    /**
     * add reads this into a local once, in the same way as statusListener. Files are deleted
     * whether or not a callback is set.
     */
    public FileDeleteCallback deleteCallback;

    /**
     * The number of entries allowed before the oldest unpinned ones are evicted. Pinned entries
     * are never evicted, so the size can stay above this limit.
     */
    private final int maxEntries;
    /**
     * Insertion order makes the first entries the oldest. Putting a key that is already present
     * keeps its original position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, FileDeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    /**
     * An unknown key gives "" and not null.
     */
    public synchronized String getUrl(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.url : "";
    }

    /**
     * True when the entry has a file path recorded, whether or not the file is on disk yet.
     */
    public synchronized boolean containsFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path.length() > 0;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Adds the key when it is new, then tells the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        // The listener is called after the lock is released, so its work does not hold the map
        // against other threads.
        synchronized (this) {
            obtain(key).state = state;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * The size and the state are set under two separate locks, so a reader in between can see the
     * new size with the old state.
     */
    public void setStatusSized(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).size = size;
        }
        setStatus(key, state);
    }

    // The setters below change known keys only.

    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = items.get(key);
        if (item != null)
            item.pinned = pinned;
    }

    public synchronized void setPriority(String key, int priority) {
        CacheItem item = items.get(key);
        if (item != null)
            item.priority = priority;
    }

    public synchronized void setAvailable(String key, boolean available) {
        CacheItem item = items.get(key);
        if (item != null)
            item.available = available;
    }

    public synchronized void setPosition(String key, int ms) {
        CacheItem item = items.get(key);
        if (item != null)
            item.position = ms;
    }

    /**
     * The file name is the last part of the path: "/x/y/c.mp3" gives fileName "c.mp3".
     */
    public synchronized void putPath(String key, String path) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.path = path;
            item.fileName = new File(path).getName();
        }
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * The app's folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        // The path is built on every call and the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalrevik.chilat.sa/audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the key's download: the hash of the URL keeps names apart, its
     * last segment keeps them readable. Example: "http://h/a/b.mp3" gives ".../1f3a2b4c_b.mp3".
     */
    public String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters outside letters, digits, '.', '_' and '-' become '_': "my song!.mp3" gives
        // "my_song_.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the hash as 8 hex digits. A negative hash prints its two's-complement value,
        // so the prefix never has a minus sign.
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    /**
     * Adds the entries of other that this map lacks. For a key in both, other's entry replaces
     * this one only when it is downloaded and this one is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock before this map's lock is taken. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // New keys go through add, so a merge can evict this map's oldest unpinned entries
                // and delete their files.
                if (mine == null)
                    add(e.getKey(), e.getValue());
                else if (isDownloaded(e.getValue()) && !isDownloaded(mine))
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The stream is flushed but not closed; the caller owns it.
     */
    public synchronized void writeXml(OutputStream out) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "cache");
        for (CacheItem item : items.values()) {
            xml.startTag(null, "item");
            xml.attribute(null, "url", item.url);
            xml.attribute(null, "path", item.path);
            xml.attribute(null, "state", item.state.name());
            xml.attribute(null, "pinned", String.valueOf(item.pinned));
            xml.attribute(null, "priority", String.valueOf(item.priority));
            xml.attribute(null, "size", String.valueOf(item.size));
            xml.attribute(null, "available", String.valueOf(item.available));
            xml.attribute(null, "position", String.valueOf(item.position));
            xml.endTag(null, "item");
        }
        xml.endTag(null, "cache");
        xml.endDocument();
        xml.flush();
    }

    /**
     * Reads what writeXml wrote. A malformed document throws an IOException.
     */
    static AudioCacheMap readXml(InputStream in, int maxEntries) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, "UTF-8");
            // Only <item> start tags are read. A missing or unparsable attribute makes valueOf or
            // parseInt throw, and the catch below turns that into IOException.
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(xml.getName())) {
                    CacheItem item = new CacheItem();
                    item.url = xml.getAttributeValue(null, "url");
                    item.path = xml.getAttributeValue(null, "path");
                    item.fileName = new File(item.path).getName();
                    item.state = CacheItem.CacheState.valueOf(xml.getAttributeValue(null, "state"));
                    item.pinned = Boolean.parseBoolean(xml.getAttributeValue(null, "pinned"));
                    item.priority = Integer.parseInt(xml.getAttributeValue(null, "priority"));
                    item.size = Integer.parseInt(xml.getAttributeValue(null, "size"));
                    item.available = Boolean.parseBoolean(xml.getAttributeValue(null, "available"));
                    item.position = Integer.parseInt(xml.getAttributeValue(null, "position"));
                    // Going through add means a file with more than maxEntries entries keeps its
                    // later and pinned ones. A repeated url replaces the earlier item but keeps
                    // its first position.
                    map.add(item.url, item);
                }
            }
        } catch (XmlPullParserException | RuntimeException e) {
            // Both parser errors and runtime errors come out as IOException, which is the only
            // checked failure callers handle.
            throw new IOException(e);
        }
        return map;
    }

    private static boolean isDownloaded(CacheItem item) {
        // A pinned entry counts as downloaded whatever its state.
        return item.pinned || item.state == CacheItem.CacheState.DOWNLOADED;
    }

    /**
     * Must be called with the lock held. A new item has only its url set to the key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.url = key;
            add(key, item);
        }
        return item;
    }

    /**
     * Adds the entry, then drops the oldest unpinned entries while the map is past maxEntries.
     */
    private void add(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // For example, with maxEntries 2 and entries A (pinned) and B, adding C makes the size 3.
        // A is skipped, B is removed and the size drops to 2. The item just added is never evicted
        // by its own add, and the loop stops when the iterator runs out.
        while (items.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            CacheItem old = e.getValue();
            if (old.pinned || old == item)
                continue;
            // Removing through the iterator keeps the iteration valid; calling items.remove here
            // would break it.
            it.remove();
            if (old.path.length() > 0) {
                File file = new File(old.path);
                // A file that is already gone counts as deleted. The entry is removed even when
                // the delete fails, and ok reports that to the callback.
                boolean ok = !file.exists() || file.delete();
                FileDeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onFileDeleted(e.getKey(), old.path, ok);
            }
        }
    }
}
