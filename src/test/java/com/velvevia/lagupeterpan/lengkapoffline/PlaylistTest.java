/*
 * Robolectric tests for how playlists are loaded, expanded and saved, and for how the result
 * reaches AudioService. The first test launches the player screen twice through AppHost: the first
 * launch expands the bundled tracks and saves playlist.json, and the second launch shows a file
 * written in between. The second test calls PlaylistManager.onHandleIntent directly for each
 * failure case and collects local broadcasts, so each step is checked on its own. The tests share
 * static state (the shared playlist, the stored status and AudioService.playlist), so a test that
 * depends on a value sets it itself.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are built as PREFIX plus "action.NAME" and broadcasts as PREFIX plus
     * "broadcast.NAME".
     */
    private static final String PREFIX = PlaylistManager.getStatusKeyPrefix();
    /**
     * Extra keys are this prefix plus a name, for example EXTRA + "FILENAME" or EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartExpandsAndSavesThenAStartListsTheSavedFile() throws Exception {
        AppHost host = new AppHost();
        AudioPlayerActivity first = host.<AudioPlayerActivity>launch().get();
        assertEquals(Arrays.asList("Song One", "Song Two", "Song Three"), ScreenTest.titles(first));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(first));
        assertTrue(app.getFileStreamPath("playlist.json").exists());
        assertSame(PlaylistManager.getSharedPlaylist(), AudioService.playlist); // it plays the expanded one

        // Replaces the saved file with a one-track playlist titled "My Songs". The next launch is
        // expected to load it (status FRESH) instead of expanding, and to show that title on the
        // screen.
        new Playlist.Storage(new Playlist("mine", "My Songs", "Me", "", "", "Rock", Collections.singletonList(
                new AudioItem("https://example.com/mine.mp3", "My Song", "", "audio/mpeg"))))
                .write(app, "playlist.json");
        AudioPlayerActivity next = host.<AudioPlayerActivity>launch().get();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(next));
        assertEquals(Collections.singletonList("My Song"), ScreenTest.titles(next));
        assertEquals("My Songs", next.getTitle());
    }

    @Test
    public void failuresEndInTheirStatusAndPublishNothing() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // All five outcome actions are registered, so a step that sent a success broadcast instead
        // of the expected one would show up in assertOutcome's single-broadcast check.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter matches only if it holds every category the intent carries, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but never started, and its handler is called on the test thread,
        // so each outcome is already settled when the call returns.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();

        // A file older than the default max age of a day is stale and not loaded.
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"id\": \"old\", \"tracks\": []}".getBytes(StandardCharsets.UTF_8));
        }
        Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json");
        manager.onHandleIntent(load);
        assertOutcome(broadcasts, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");

        // Reuses the same intent with the file name replaced, which the test expects to fail as
        // ERROR_LOADING.
        manager.onHandleIntent(load.putExtra(EXTRA + "FILENAME", ""));
        assertOutcome(broadcasts, PlaylistStatus.ERROR_LOADING, "ERROR");

        // With no shared playlist to expand into, the expand is expected to fail. The playlist
        // stays null for the SAVE below, so that step fails too.
        PlaylistManager.setSharedPlaylist(null);
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        manager.onHandleIntent(expand);
        assertOutcome(broadcasts, PlaylistStatus.ERROR_EXPANDING, "ERROR");

        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertOutcome(broadcasts, PlaylistStatus.ERROR_SAVING, "ERROR");

        Playlist base = new Playlist("base", "Base", "", "", "", "", Collections.emptyList());
        PlaylistManager.setSharedPlaylist(base);
        // The CANCEL goes through onStartCommand with start id 1 before the expand runs. That
        // expand then ends CANCELLED_EXPANDING, and the base playlist is left in place, as checked
        // below.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Every broadcast seen after the cancel is ERROR, never LOADED, EXPANDED or SAVED.
        for (Intent broadcast : broadcasts) {
            assertEquals(PREFIX + "broadcast.ERROR", broadcast.getAction());
        }
        assertSame(base, PlaylistManager.getSharedPlaylist());
    }

    @Test
    public void theSecondManagerHandsTheExpandedPlaylistToTheAudioService() {
        // This manager keeps its own static current playlist and package prefix, apart from
        // PlaylistManager's shared state.
        AudioPlayerPlaylistManager manager =
                Robolectric.buildService(AudioPlayerPlaylistManager.class).create().get();
        AudioPlayerPlaylistManager.setCurrentPlaylist(
                new Playlist("base", "Base", "", "", "", "", Collections.emptyList()));
        manager.onHandleIntent(new Intent(AudioPlayerPlaylistManager.getPackagePrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        // The three bundled arrays expand the empty base into three tracks, and the service holds
        // that same playlist object.
        assertEquals(3, AudioService.playlist.tracks.size());
        assertSame(AudioPlayerPlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    /**
     * Idles the main looper to deliver pending local broadcasts. It then checks the stored status
     * and that exactly one broadcast arrived with the expected action and STATUS extra, and
     * removes that broadcast so the next step starts from an empty list.
     */
    private void assertOutcome(List<Intent> broadcasts, PlaylistStatus status, String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, PlaylistManager.getStatus(app));
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast." + broadcast, broadcasts.get(0).getAction());
        assertEquals(status.name(), broadcasts.remove(0).getStringExtra(EXTRA + "STATUS"));
    }
}
