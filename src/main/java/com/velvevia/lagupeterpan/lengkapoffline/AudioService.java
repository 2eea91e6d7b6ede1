/*
 * Keeps at most one MediaPlayer. PLAY releases any current player, prepares a new one from the
 * SOURCE extra without blocking, and starts it once it is prepared; STOP releases it and stops the
 * service. The static playlist is written by AudioPlayerPlaylistManager on its worker thread, and
 * this class never reads it.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer: PLAY with the source to play (a file path or a URL),
 * STOP to end it. The playlist managers keep its playlist in step through the static hooks.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.velvevia.lagupeterpan.lengkapoffline.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.velvevia.lagupeterpan.lengkapoffline.AudioService.action.STOP";
    static final String EXTRA_SOURCE = "com.velvevia.lagupeterpan.lengkapoffline.AudioService.extra.SOURCE";

    /** The playlist that the managers last loaded or expanded. */
    static volatile Playlist playlist;

    private MediaPlayer player;

    /**
     * Called from the manager's worker thread; the volatile field makes the new playlist visible
     * to other threads.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Releasing first stops any track still playing, so a second PLAY replaces the first.
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(MediaPlayer::start);
            // On a playback error the player is released; returning true marks the error as
            // handled.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                release();
                return true;
            });
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_SOURCE));
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        // The system does not restart this service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
