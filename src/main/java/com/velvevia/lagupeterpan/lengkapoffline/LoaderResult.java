/*
 * An immutable pair of a playable source and a flag telling whether that source is the downloaded
 * file.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * What to play for a track: the downloaded file's path, or the track's URL.
 */
public class LoaderResult {
    public final String source;
    public final boolean downloaded;

    public LoaderResult(String source, boolean downloaded) {
        this.source = source;
        this.downloaded = downloaded;
    }
}
