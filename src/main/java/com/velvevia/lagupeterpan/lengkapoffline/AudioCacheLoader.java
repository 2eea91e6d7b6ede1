/*
 * Handles one load request at a time on the IntentService worker thread. It builds an empty map
 * sized by AudioCacheService.getMaxSize() and fills it from the app-private file named in the
 * request. It then registers the map with AudioCacheService under that name, so later lookups by
 * the same name find it. The outcome goes out as a local broadcast whose action ends in the result
 * word; MERGE_AND_DELETE is only handed back, never acted on here.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velvevia.lagupeterpan.lengkapoffline.AudioCacheSaver.PREFIX;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. It answers
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            cache.readFrom(getFileStreamPath(fileName));
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
