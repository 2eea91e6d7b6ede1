/*
 * Receives a track's metadata once it has been read.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
