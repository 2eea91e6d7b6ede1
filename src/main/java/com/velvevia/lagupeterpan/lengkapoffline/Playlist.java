/*
 * Defines an immutable playlist and two helpers that produce one. Storage saves a Playlist as a
 * JSON file together with its write time, and reads one back in two steps: read parses the file
 * and toPlaylist builds the Playlist. Expander builds a Playlist from four parallel string arrays.
 * Both helpers hold a volatile mode or state that another thread may set to cancelled while the
 * owning thread works. read checks it between chunks and expand between tracks, and a cancelled
 * helper keeps that state.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, author, artwork, description, genre and tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String author;
    public final String artwork;
    public final String description;
    public final String genre;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title, String author, String artwork, String description,
                    String genre, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.artwork = artwork;
        this.description = description;
        this.genre = genre;
        // The list is copied and wrapped, so later changes to the caller's list, such as an
        // Expander's own track list, never show in the playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads and writes a playlist file, as JSON, in the app's files folder, together with the time
     * it was written. A CANCELLED mode set from another thread stops a read.
     */
    public static class Storage {
        public enum Mode {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Volatile because the manager sets CANCELLED from the main thread while read or write
         * runs on its worker thread.
         */
        public volatile Mode mode = Mode.IDLE;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file from the last complete read; toPlaylist builds from it, and it stays
         * null until a read completes.
         */
        private JSONObject data;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return mode == Mode.READING;
        }

        public boolean isWriting() {
            return mode == Mode.WRITING;
        }

        public boolean isCancelled() {
            return mode == Mode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == Mode.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void read(Context context, String fileName) throws IOException {
            mode = Mode.READING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(fileName),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) >= 0; ) {
                    // Checked after each chunk of up to 4096 chars; a cancel returns at once, with
                    // data unset, mode CANCELLED and no exception.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                // A file that is not valid JSON or has no numeric timestamp throws JSONException,
                // which leaves the read as an IOException with mode FAILED.
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
            } catch (IOException | JSONException e) {
                mode = Mode.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /**
         * Returns the playlist that the last read found, or null.
         */
        public Playlist toPlaylist(Context context) {
            // Missing fields become empty strings through optString, and a missing tracks array
            // gives an empty track list.
            if (data == null) {
                return null;
            }
            List<AudioItem> tracks = new ArrayList<>();
            JSONArray items = data.optJSONArray("tracks");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                tracks.add(new AudioItem(item.optString("file"), item.optString("title"),
                        item.optString("description"), item.optString("type")));
            }
            return new Playlist(data.optString("id"), data.optString("title"),
                    data.optString("author"), data.optString("artwork"),
                    data.optString("description"), data.optString("genre"), tracks);
        }

        /**
         * Needs the Storage(Playlist) constructor, since it reads the playlist field.
         * openFileOutput with MODE_PRIVATE replaces any existing file, and the timestamp taken
         * here goes into the JSON, where read finds it again for the age check.
         */
        public void write(Context context, String fileName) throws IOException {
            mode = Mode.WRITING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("description", playlist.description).put("genre", playlist.genre)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                mode = Mode.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /**
         * Turns a finished read or write into DONE unless a cancel arrived meanwhile, so
         * isCancelled stays true for the caller to see.
         */
        private void finish() {
            if (mode != Mode.CANCELLED) {
                mode = Mode.DONE;
            }
        }
    }

    /**
     * Builds a playlist with one track for each entry of the four parallel arrays. cancel() stops
     * it between tracks, and a cancelled expander builds nothing.
     */
    public static class Expander {
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        private final String id;
        private final String title;
        public String author;
        public String artwork;
        public String description;
        public String genre;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because cancel is called from the main thread while expand runs on the
         * manager's worker thread.
         */
        private volatile State state = State.PENDING;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are parallel: titles, descriptions and trackTypes must each be at least as
         * long as files. A second call appends to the same track list. Example: three files give
         * three tracks, but a cancel after the first track leaves one track and state CANCELLED.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only a RUNNING expander becomes DONE, so a cancel that arrived during the loop is
            // not overwritten.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Returns null once cancelled, even if every track was added.
         */
        public Playlist build() {
            return isCancelled() ? null
                    : new Playlist(id, title, author, artwork, description, genre, tracks);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * May be called from any thread at any time; nothing resets it, so a cancelled expander
         * stays cancelled.
         */
        public void cancel() {
            state = State.CANCELLED;
        }
    }
}
