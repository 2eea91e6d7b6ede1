/*
 * A mutable record whose public fields callers update; a new item starts READY with progress 0 and
 * not downloaded.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * What the audio cache knows of one URI: its status, download progress, whether its file is
 * downloaded, and the file's name in the cache directory.
 */
public class CacheItem {
    public enum CacheItemStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public boolean downloaded;
    public String fileName = "";

    /**
     * Returns a new object on every call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
