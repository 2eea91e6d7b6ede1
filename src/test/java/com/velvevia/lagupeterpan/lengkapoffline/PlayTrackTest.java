/*
 * Tests playback and the Track info dialog from the launcher screen under AppHost. Each test
 * launches a fresh host and screen and lays out the track list so its rows exist. It taps a row or
 * picks Track info from the row's long-press menu, then settles. The asserts check AudioService's
 * private player, the status text, dialog 3 or the latest alert dialog. Metadata reads and network
 * state come from Robolectric shadows.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Tapping a track plays it; its menu's Track info shows its metadata. */
@RunWith(RobolectricTestRunner.class)
public class PlayTrackTest {
    /**
     * Sources the tests expect for the rows at positions 0 and 1 of the playlist the screen
     * launches with.
     */
    static final String ONE = "https://example.com/audio/song-one.mp3";
    static final String TWO = "https://example.com/audio/song-two.mp3";
    final Context app = RuntimeEnvironment.getApplication();
    AppHost host;
    AudioPlayerActivity screen;

    @Test
    public void tappingATrackPlaysItsUrlOneAtATime() throws Exception {
        launch();
        tap(0);
        MediaPlayer first = player();
        assertPlaying(ONE);
        tap(1);
        assertPlaying(TWO);
        // END is the shadow's state after release, so starting the second track released the first
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void aTrackWithNoFileShowsWhyAndPlaysNothingTillATrackLoads() throws Exception {
        // Position 0 has an empty file URL, the case TrackLoader reports as code -1 with
        // unable_to_load_track.
        new Playlist.Storage(new Playlist("p", "P", "", "", "", "", Arrays.asList(
                new AudioItem("", "No file", "", ""), new AudioItem(ONE, "One", "", ""))))
                .write(app, app.getString(R.string.playlist_file));
        launch();
        tap(0);
        assertEquals(app.getString(R.string.unable_to_load_track), status());
        assertNull(player());
        tap(1);
        // A track that loads clears the earlier message.
        assertEquals("", status());
    }

    @Test
    public void offlineADownloadedTrackPlaysAndIsReadFromItsFile() throws Exception {
        launch();
        // Marks ONE downloaded in the screen's registered index and creates the empty file it
        // points to.
        AudioCacheMap cache = AudioCacheService.findCache(AudioPlayerActivity.CACHE_FILE);
        cache.setFileName(ONE, "one.mp3");
        cache.setDownloaded(ONE, true);
        File file = new File(cache.getDirectory(), "one.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The metadata is keyed by the file path, so only a read from the file finds the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), METADATA_KEY_ARTIST, "Band");
        offline();
        tap(0);
        assertPlaying(file.getPath());
        info(0);
        host.settle();
        // tags the file lacks show blank, not "null"
        assertEquals("Artist: Band\nAlbum: \nGenre: \nComment: \n\nThe first sample song", message());
        file.delete(); // the file gone, the track needs the network again
        // The index still says downloaded, but TrackLoader checks that the file exists, and
        // offline this ends in no_network.
        tap(0);
        assertEquals(app.getString(R.string.no_network), status());
    }

    @Test
    public void trackInfoShowsTheMetadataReadWhileDialog3Shows() throws Exception {
        launch();
        // Keyed by the URL with empty headers, the data source that the read of the remote track
        // uses.
        DataSource source = DataSource.toDataSource(ONE, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Rock");
        info(0);
        // Dialog 3 shows while the read is still queued; settle runs the read and replaces the
        // dialog with the result.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Song One", title());
        assertEquals("Artist: Band\nAlbum: Album\nGenre: Rock\nComment: \n\nThe first sample song", message());
    }

    @Test
    public void onlyTheLatestInfoRequestIsAnsweredAndDialog3NamesItsTrack() throws Exception {
        launch();
        info(0); // still reading when the next requests come
        info(1);
        // Dialog 3's title follows the latest request.
        assertEquals("Song Two", shadowOf((AlertDialog) shadowOf(screen).getDialogById(3)).getTitle());
        offline();
        info(2); // nothing to read: answered at once, before the reads end
        host.settle();
        // The latest alert dialog belongs to the last request, with blank tags since nothing was
        // read.
        assertEquals("Song Three", title());
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \n\nThe third sample song", message());
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAToast() throws Exception {
        launch();
        // Every read of ONE throws, so the info request fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ONE, new HashMap<>()), new IllegalArgumentException());
        info(0);
        host.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        // The screen's flag is cleared along with the dialog.
        assertFalse(screen.showingTrackInfo);
    }

    void launch() throws Exception {
        host = new AppHost();
        screen = host.<AudioPlayerActivity>launch().get();
    }

    View row(int i) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Lays the list out at 480 by 800 pixels so the RecyclerView creates its row views;
        // getChildAt(i) is then the i-th row on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    void tap(int i) {
        row(i).performClick();
        host.settle();
    }

    void info(int i) {
        row(i).performLongClick();
        // No settle here: the metadata read stays pending until the test settles.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_track_info, 0);
    }

    void offline() {
        // A null active network is how these tests go offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    String status() {
        return ((TextView) screen.findViewById(R.id.status_message)).getText().toString();
    }

    CharSequence title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    MediaPlayer player() throws Exception {
        // AudioService's private player, read by reflection from the host's instance; null while
        // nothing has played, as the second test expects.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(host.service(AudioService.class));
    }

    void assertPlaying(String source) throws Exception {
        // Passes only if the current player was given exactly this source and reached STARTED.
        ShadowMediaPlayer player = shadowOf(player());
        assertEquals(DataSource.toDataSource(source), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
