/*
 * Each call is keyed by a track's URI, except selectFile, which picks the cache file by name; a
 * StatusListener is told every status change of one URI.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * The calls that the screen makes on the bound audio cache.
 */
public interface AudioCacheContract {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
    }

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    CacheItem getCacheItem(String uri);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCached(String uri);

    void selectFile(String fileName);
}
