/*
 * Runs before any activity or service is created, giving NetworkUtil the application Context and
 * AudioCacheMap the path of the audio folder inside the app's files directory.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Application;

import java.io.File;

/**
 * Hands the helpers that have no Context of their own what they need, once at start.
 */
public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());
    }
}
