/*
 * A value holder for one playlist track that is never changed after construction; the activity
 * plays and caches a track by its file URL and shows its title and description.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * One track of a playlist: its file (a URL), title, description and track type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
