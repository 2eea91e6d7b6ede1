/*
 * Holds a track's artist, album and genre; the constructor turns each null into an empty string,
 * so the fields never hold null.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * The metadata read from a track's file; a tag the file lacks is "".
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }
}
