/*
 * Handles each save request on the IntentService worker thread and keeps the service in the
 * foreground with the shared notification while it writes. It writes only a map that
 * AudioCacheService already holds under the requested file name; with none registered, nothing is
 * written and ERROR is answered. The result goes out with the file name as a local broadcast, and
 * the notification is removed after that.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, in the
 * foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of every action and extra key of the cache services; AudioCacheLoader and
     * AudioCacheUpdater import it statically, and AudioPlayerActivity repeats the same text as its
     * CACHE constant.
     */
    static final String PREFIX = "com.sampleapps.lagupeterpan.lengkapoffline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's own services while they work in the foreground.
     */
    static Notification notification(Context context) {
        // Uses the notification channel audio_cache, which has to exist on Android 8 and later for
        // the notification to appear.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true).setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // Starts as ERROR, so a missing map and a failed write both reach the same broadcast.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification once the request is answered.
        stopForeground(true);
    }
}
