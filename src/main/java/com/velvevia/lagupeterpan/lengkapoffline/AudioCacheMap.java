/*
 * Keeps per-URI cache state in an access-ordered LinkedHashMap, so every get or put moves that URI
 * to the young end and the eviction hook always sees the least recently used entry. Readers and
 * writers synchronize on the map object, while setStatus calls its listener only after releasing
 * that lock. Only downloaded entries reach disk: writeTo stores URI-to-file-name pairs as one JSON
 * object, and readFrom restores them as downloaded. File paths are built from a directory that all
 * instances share.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: one CacheItem per URI, at most maxSize of them. When a new URI would
 * pass that bound, the least recently used entry is dropped and its downloaded file deleted, and
 * the outcome goes to the CacheDeleteListener. Every status change goes to the StatusListener.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String uri, String filePath, boolean success);
    }

    /**
     * With maxSize 0, every put is followed at once by removal of the eldest entry, which is the
     * new one, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Where downloaded files go; the application sets it at start. */
    private static String directory = "";

    /**
     * Both listeners are package-visible, may be null and are read without the lock; each use
     * checks for null first.
     */
    CacheDeleteListener deleteListener;
    AudioCacheContract.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so get counts as use as well as put; 16
        // and 0.75 are the usual initial capacity and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The hook runs after each put that adds a key: with maxSize 2 and URIs a then b
                // present, adding c makes size 3, so a, the least recently used, is removed.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // Only a downloaded entry has a file to delete, and the listener hears its URI,
                // path and whether deletion worked; an entry never downloaded is dropped without a
                // callback.
                if (eldest.getValue().downloaded) {
                    String filePath = pathOf(eldest.getValue());
                    boolean success = FileDeleteTask.delete(filePath);
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), filePath, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The field is static, so a new directory changes the resolved paths of every map, including
     * ones already loaded.
     */
    static void setDirectory(String cacheDirectory) {
        directory = cacheDirectory;
    }

    public String getDirectory() {
        return directory;
    }

    private static String pathOf(CacheItem item) {
        // An empty file name gives an empty path, not the directory itself; directory /data/files
        // with name 1a2b_song.mp3 gives /data/files/1a2b_song.mp3.
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    /**
     * Creates the entry on first use, and that put may evict the least recently used entry; every
     * caller holds this map's lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Never returns null: an unknown URI gets CacheItem.empty() and is not added, while a known
     * one moves to the young end.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A name unique to the URI: its hash, then the file name that the URL suggests.
     */
    public String createFileName(String uri) {
        // This reads no map state and takes no lock; a URI ending in /song.mp3 gives the hex hash,
        // an underscore, then song.mp3.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized String getFilePath(String uri) {
        return pathOf(getItem(uri));
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The item is changed under the lock, but the listener is called after it is released, so a
     * listener may call back into this map.
     */
    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Progress is stored before the status, so a listener reacting to the status already sees the
     * new progress.
     */
    public void setProgressStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes the other map's entries that this one lacks, and its downloads where this entry has
     * none.
     */
    public void merge(AudioCacheMap other) {
        // Locks the other map for the whole walk and this one per entry; each put into this map
        // moves the key to its young end and may evict an older entry.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                synchronized (this) {
                    CacheItem mine = items.get(entry.getKey());
                    // A missing entry is taken, and so is a downloaded one over a local entry not
                    // downloaded; if both are downloaded, this map's entry stays. Taken CacheItem
                    // objects are shared by both maps afterwards.
                    if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Writes the downloaded entries, with their file names, as JSON.
     */
    public synchronized void writeTo(File file) throws IOException {
        // Entries not downloaded are skipped, so downloads in progress or failed are never saved,
        // and JSONException is wrapped so callers handle one exception type.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (entry.getValue().downloaded) {
                    json.put(entry.getKey(), entry.getValue().fileName);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is overwritten, not appended to, and try-with-resources closes it even when the
        // write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the entries of a file that writeTo wrote, as downloaded. Throws FileNotFoundException
     * when there is no such file.
     */
    public synchronized void readFrom(File file) throws IOException {
        // The whole file is read into one buffer sized from File.length(); a missing file makes
        // FileInputStream throw FileNotFoundException, which AudioCacheLoader and
        // AudioCacheUpdater each handle apart.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Each key goes through item(), so an existing entry is updated in place, and a new
            // one may evict the least recently used entry when the map is full.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                CacheItem item = item(uri);
                item.fileName = json.getString(uri);
                item.downloaded = true;
                item.status = CacheItem.CacheItemStatus.DOWNLOADED;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
