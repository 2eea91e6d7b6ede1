/*
 * Records one finished download in a cache file and saves that file, on the IntentService worker
 * thread, with the shared foreground notification. It prefers the map AudioCacheService has
 * registered under the file name, so the in-memory state used elsewhere changes too. Otherwise it
 * reads the file into a fresh map, or starts empty when the file does not exist yet. Any other
 * action writes nothing and is answered with ERROR.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velvevia.lagupeterpan.lengkapoffline.AudioCacheSaver.PREFIX;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map of that name, or else the file) and saves that file, in the foreground. It
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // The constant is the receiver of equals, so a request with no action gives false instead
        // of throwing.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                    try {
                        cache.readFrom(file);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts empty.
                    }
                }
                // Only the last path segment is stored, because AudioCacheMap rebuilds paths from
                // its shared directory; a path /data/files/1a2b_song.mp3 stores 1a2b_song.mp3.
                cache.setFileName(uri, new File(path).getName());
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so a receiver can tell which URI, path and cache
        // file the answer concerns.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
