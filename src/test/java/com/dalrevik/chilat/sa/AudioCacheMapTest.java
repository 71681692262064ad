/*
 * Checks AudioCacheMap by building small maps with its setters and reading them back through
 * isTracked, getState, getFilePath, getItem and the XML writer and reader. The shared map holds
 * two entries, and its delete callback logs each call, so eviction shows both in that log and on
 * disk.
 */
package com.dalrevik.chilat.sa;

import static com.dalrevik.chilat.sa.CacheItem.CacheState.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheMap's rules: eviction, merge, file names and its XML form. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * One "key ok" string per delete callback, in call order.
     */
    private final List<String> deleted = new ArrayList<>();
    /**
     * A size of 2 means a third unpinned entry already forces an eviction.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));

    @Test
    public void pastItsSizeTheOldestUnpinnedEntryGoesWithItsFile() throws IOException {
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("p", DOWNLOADED);
        map.setPinned("p", true);
        map.setStatus("a", DOWNLOADED);
        map.putPath("a", file.getPath());
        // Once b and c push the count past 2, the unpinned a and b are dropped and the pinned p
        // stays. Only a had a path, so only a reaches the callback, with ok true, and its file is
        // gone.
        map.setStatus("b", QUEUED);
        map.setStatus("c", QUEUED);
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists());
        assertTrue(map.isTracked("p") && map.isTracked("c"));
        assertFalse(map.isTracked("a") || map.isTracked("b"));
    }

    @Test
    public void mergeAddsMissingEntriesAndKeepsTheDownloadedOne() {
        // A map built with a null callback still works as a merge source and target.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("x", DOWNLOADED);
        other.putPath("x", "/o/x");
        other.setStatus("y", QUEUED);
        map.setStatus("x", QUEUED);
        map.setStatus("y", DOWNLOADED);
        map.putPath("y", "/m/y");
        AudioCacheMap merged = new AudioCacheMap(10, null);
        // The first merge copies map as it is. The second takes other's downloaded x over the
        // queued one, but keeps map's downloaded y over other's queued y.
        merged.mergeFrom(map);
        merged.mergeFrom(other);
        // A later merge still adds entries that are new since the last one, such as z.
        other.setStatus("z", ERROR);
        merged.mergeFrom(other);
        assertEquals("/o/x", merged.getFilePath("x"));
        assertEquals(DOWNLOADED, merged.getState("y"));
        assertEquals("/m/y", merged.getFilePath("y"));
        assertEquals(ERROR, merged.getState("z"));
        // Changing other after the merge leaves merged's x as it was.
        other.setStatus("x", NONE);
        assertEquals(DOWNLOADED, merged.getState("x"));
    }

    @Test
    public void filesOfUrlsWithOneNameStayApart() {
        // Both URLs end in the same file name, which contains a space. Their paths differ, stay in
        // the map's directory and end in that name with underscores.
        String a = map.getTempPath("http://h/a/x y.mp3"), b = map.getTempPath("http://h/b/x y.mp3");
        assertNotEquals(a, b);
        assertEquals(map.getDirectory(), new File(a).getParent());
        assertTrue(a.endsWith("_x_y.mp3"));
    }

    @Test
    public void xmlKeepsEveryEntryInOrder() throws IOException {
        // The query holds &, quotes and angle brackets, which must survive being written as XML
        // and read back.
        String url = "http://h/a.mp3?a=1&b=\"<2>\"";
        map.setStatusSized(url, 1234, PAUSED);
        map.putPath(url, "/c/a.mp3");
        map.setPinned(url, true);
        map.setPriority(url, 3);
        map.setAvailable(url, true);
        map.setPosition(url, 4567);
        map.setStatus("second", QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeXml(out);
        // The reader gets 1 as its second argument, yet both written entries come back tracked.
        AudioCacheMap read = AudioCacheMap.readXml(new ByteArrayInputStream(out.toByteArray()), 1);
        CacheItem item = read.getItem(url);
        assertEquals(url, item.url);
        // fileName comes from the URL's path without its query.
        assertEquals("a.mp3", item.fileName);
        assertEquals(PAUSED + " 1234 /c/a.mp3 true 3 true 4567",
                item.state + " " + item.size + " " + item.path + " " + item.pinned + " " + item.priority
                        + " " + item.available + " " + item.position);
        assertTrue(read.isTracked("second"));

        try {
            // Input cut off inside an attribute fails with IOException rather than giving a
            // partial map.
            AudioCacheMap.readXml(new ByteArrayInputStream("<cache><item url=".getBytes()), 1);
            fail();
        } catch (IOException expected) {
        }
    }
}
