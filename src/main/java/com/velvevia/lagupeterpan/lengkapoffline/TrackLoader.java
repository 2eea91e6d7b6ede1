/*
 * Resolves an AudioItem to something to play and reports through a Callback: a cached local path,
 * the remote URL, or a status code with a message string.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;

import java.io.File;

/**
 * Finds what to play for a track: its downloaded file when the audio cache holds one, else its URL
 * while there is a network.
 */
public class TrackLoader {
    public interface Callback {
        void onResult(LoaderResult loaderResult);

        /** Code -1: the track cannot be loaded; -3: it needs the network and there is none. */
        void onStatus(String response, int code);
    }

    private final Context context;
    private final AudioCacheContract cache;

    public TrackLoader(Context context, AudioCacheContract cache) {
        this.context = context;
        this.cache = cache;
    }

    public void load(AudioItem item, Callback callback) {
        // The checks run in this order, so a cached file wins over the network, and a track with
        // no URL fails even when offline.
        if (item.file == null || item.file.length() == 0) {
            callback.onStatus(context.getString(R.string.unable_to_load_track), -1);
        } else if (cache != null && cache.isDownloaded(item.file)
                && new File(cache.getFilePath(item.file)).exists()) {
            callback.onResult(new LoaderResult(cache.getFilePath(item.file), true));
        } else if (NetworkUtil.isConnected()) {
            callback.onResult(new LoaderResult(item.file, false));
        } else {
            callback.onStatus(context.getString(R.string.no_network), -3);
        }
    }
}
