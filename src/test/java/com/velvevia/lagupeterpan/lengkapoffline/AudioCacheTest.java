/*
 * Tests the audio cache end to end. setUp builds a fresh AppHost and starts a local HTTP server
 * for three tracks. It writes a playlist naming them, so the launched screen lists them at
 * positions 0, 1 and 2, and it records every cache broadcast. Tests either drive the screen's
 * long-press menu or call AudioCacheService and AudioCacheMap directly. They then call settle, or
 * deliver alone when a download must stay blocked on the server, before asserting on item status,
 * files on disk and the broadcasts heard.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.velvevia.lagupeterpan.lengkapoffline.CacheItem.CacheItemStatus.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache's downloads, cancels, deletes and index, run from the launcher screen and
 * AudioCacheService as AppHost hosts them, against an HTTP server on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the broadcast actions and extras as the tests match them.
     */
    private static final String P = "com.sampleapps.lagupeterpan.lengkapoffline.";
    private static final String CACHE = AudioPlayerActivity.CACHE_FILE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; heard(String) searches it.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<>());
    /** The server has the request for /slow.mp3; it answers once released. */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * A cached pool, so a request held waiting on release does not stop the server from answering
     * others.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;
    private AudioPlayerActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.mp3")) {
                requested.countDown();
                try {
                    release.await(20, SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // The body names the path, so song.mp3 serves the text "audio /song.mp3" that the
            // first test reads back from the saved file.
            byte[] body = ("audio " + path).getBytes();
            // page.mp3 is served as HTML, which the tests expect to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) { // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        List<AudioItem> tracks = new ArrayList<>();
        for (String name : new String[]{"song.mp3", "page.mp3", "slow.mp3"}) {
            // Positions follow this array: song 0, page 1, slow 2.
            tracks.add(new AudioItem(base + name, name, "", "audio"));
        }
        new Playlist.Storage(new Playlist("id", "Test", "", "", "", "", tracks))
                .write(app, app.getString(R.string.playlist_file));
        IntentFilter filter = new IntentFilter(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String action : new String[]{"DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter holds each of its categories, so listing the
        // default category keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a handler still blocked on slow.mp3 finishes rather than waiting out
        // its 20 seconds.
        release.countDown();
        server.stop(0);
        threads.shutdownNow();
    }

    /**
     * Returns the earliest broadcast whose action ends with the suffix, or null if none arrived;
     * later ones of the same action are never returned.
     */
    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(action)) return intent;
        }
        return null;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Looks the row up by adapter position, not by child index.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a track's row and picks an item of its menu. */
    private void menu(int position, int id) {
        assertTrue(row(position).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().performIdentifierAction(id, 0)); // true: the screen's listener ran
    }

    private void launch() throws Exception {
        screen = host.<AudioPlayerActivity>launch().get();
    }

    @Test
    public void downloadFromMenuEndsDownloadedAndPlaysFromFile() throws Exception {
        launch();
        menu(0, R.id.menu_download);
        host.settle();
        String uri = base + "song.mp3", path = cache.getFilePath(uri);
        assertEquals(DOWNLOADED, cache.getCacheItem(uri).status);
        // The file holds exactly what the server sent for that path.
        assertEquals("audio /song.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(path, heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        row(0).performClick();
        // settle already drained the started-service list, so the next entry is the one the click
        // sent, and its source is the local path, not the URL.
        assertEquals(path, shadowOf(app).getNextStartedService().getStringExtra(AudioService.EXTRA_SOURCE));
        menu(0, R.id.menu_download);
        host.settle();
        // A second download of a cached track sends ALREADY_IN_CACHE with the same path instead of
        // fetching again.
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(cache).getLastForegroundNotification()); // nothing left downloading
    }

    @Test
    public void htmlAnswerEndsErrorAndNoNetworkRefusesDownload() throws Exception {
        launch();
        menu(1, R.id.menu_download);
        host.settle();
        String page = base + "page.mp3";
        // The item ends in ERROR, and no partial file is left behind.
        assertEquals(ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(screen.statusMessage.contains("text/html")); // the screen shows why

        // With no active network the refusal happens on the menu tap itself; no settle runs before
        // these asserts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(0, R.id.menu_download);
        assertEquals(app.getString(R.string.no_network), screen.statusMessage);
        assertFalse(cache.isInCache(base + "song.mp3"));
        assertNull(shadowOf(cache).getLastForegroundNotification()); // no download, no notification
    }

    @Test
    public void cancelEndsCancelledAndDeleteRemovesTheFile() throws Exception {
        launch();
        String slow = base + "slow.mp3", song = base + "song.mp3";
        menu(2, R.id.menu_download);
        host.deliver(); // settle() would wait on the downloader's worker, held by the server
        // Waits until the download is really in flight on the server before queuing another and
        // cancelling.
        assertTrue(requested.await(10, SECONDS));
        menu(0, R.id.menu_download); // queued behind it
        menu(2, R.id.menu_cancel_download);
        // Only the cancel command is delivered here; the held request is still open.
        host.deliver();
        // Released only after the cancel was delivered, so the cancel lands while slow.mp3 is
        // still in flight.
        release.countDown();
        host.settle();
        assertEquals(CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertEquals(DOWNLOADED, cache.getCacheItem(song).status); // the queued one still ran
        assertNull(shadowOf(cache).getLastForegroundNotification());

        String path = cache.getFilePath(song);
        assertTrue(new File(path).exists());
        // Delete removes both the file and the downloaded flag, and reports the old path.
        menu(0, R.id.menu_delete_download);
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(song));
        assertEquals(path, heard("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void evictionPastMaxSizeDeletesLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A cap of 1024 entries. The listener logs "uri success" for each call, and the asserts
        // show it is called only for an evicted entry that had a file.
        AudioCacheMap map = new AudioCacheMap(1024, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // a plus u1 to u1023 fill the map to exactly 1024 entries.
        for (int i = 1; i < 1024; i++) map.setStatus("u" + i, READY);
        map.getItem("a"); // read last, as the screen reads a shown track's item
        // The 1025th entry pushes out the least recently used one, and reading a moved it behind
        // the u entries.
        map.setStatus("x", READY); // evicts u1, which has no file
        assertTrue(map.contains("a") && !map.contains("u1") && deleted.isEmpty());
        // After x the order is u2 to u1023 (1022 entries), then a, then x. The first 1022 new
        // entries evict the u's, and the 1023rd evicts a and deletes its file.
        for (int i = 0; i < 1023; i++) map.setStatus("v" + i, READY);
        assertFalse(map.contains("a") || file.exists());
        // The single call reports that a's file was deleted successfully.
        assertEquals(Collections.singletonList("a true"), deleted);
    }

    @Test
    public void savedIndexLoadsBackAndMissingOneIsNotFound() throws Exception {
        // No index file exists yet, so selecting it reports FILE_NOT_FOUND and also sends an ERROR
        // broadcast.
        cache.selectFile(CACHE);
        host.settle();
        assertEquals(CACHE, heard("FILE_NOT_FOUND").getStringExtra(P + "extra.FILENAME"));
        assertNotNull(heard("ERROR"));
        cache.setComplete(base + "song.mp3", true);
        // The save goes through a start intent, so settle delivers it to the service.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        assertNotNull(heard("SAVED"));

        AudioCacheService.registerCache(CACHE, null); // the app starts again
        // A separate instance, built outside the host, which must find song.mp3 through
        // selectFile.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile(CACHE);
        host.settle();
        assertEquals(CACHE, heard("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(fresh.isDownloaded(base + "song.mp3"));
    }

    @Test
    public void loadIfNotFoundMergesTheOtherFileAndDeletesIt() throws Exception {
        // A second index, written to a file named old, with one downloaded entry.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setFileName("http://h/old.mp3", "old.mp3");
        old.setDownloaded("http://h/old.mp3", true);
        File oldFile = app.getFileStreamPath("old");
        old.writeTo(oldFile);
        cache.selectFile(CACHE);
        host.settle();
        cache.setComplete("http://h/new.mp3", true);
        // Merges old into the current index, keeping the new entry, and then deletes the old file.
        cache.loadIfNotFound("old");
        host.settle();
        assertEquals("old", heard("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isDownloaded("http://h/old.mp3") && cache.isDownloaded("http://h/new.mp3"));
        assertFalse(oldFile.exists());
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        cache.selectFile(CACHE);
        host.settle();
        String slow = base + "slow.mp3";
        assertTrue(cache.download(slow));
        host.deliver();
        // The request is still in flight when the index switches to other.
        assertTrue(requested.await(10, SECONDS));
        cache.selectFile("other");
        release.countDown();
        host.settle();
        String path = heard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The finished download is missing from other's index but recorded, with the broadcast
        // path, in the saved CACHE index.
        assertFalse(cache.isDownloaded(slow));
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.readFrom(app.getFileStreamPath(CACHE));
        assertTrue(saved.isDownloaded(slow));
        assertEquals(path, saved.getFilePath(slow));

        // One that fails after a switch to a file without it still ends its notification.
        assertTrue(cache.download(base + "page.mp3"));
        // This download started while other was selected and fails after the switch back to CACHE.
        cache.selectFile(CACHE);
        host.settle();
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(cache.download(base + "page.mp3")); // and it is not left pending
        host.settle();
        // The retry runs and ends in ERROR, so the first attempt left nothing pending to block it.
        assertEquals(ERROR, cache.getCacheItem(base + "page.mp3").status);
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedByTheNextSave() throws Exception {
        cache.selectFile(CACHE);
        host.settle();
        // a is set before the save, so the first write includes it.
        cache.setStatus("http://h/a.mp3", READY);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.deliver();
        shadowOf(AppHost.workerLooper(host.service(AudioCacheSaver.class))).idle(); // written; SAVED not yet heard
        // The sleeps keep the change's clock time apart from the save's on both sides.
        SystemClock.sleep(10);
        // b changes after the file was written but before SAVED arrives.
        cache.setComplete("http://h/b.mp3", true);
        cache.setStatus("http://h/b.mp3", DOWNLOADED);
        SystemClock.sleep(10);
        host.settle();
        assertNotNull(heard("SAVED"));
        Intent onStop = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // A save that runs only if something changed must still treat b as unsaved and write it.
        app.startService(onStop.putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        AudioCacheMap saved = new AudioCacheMap(1024, null);
        saved.readFrom(app.getFileStreamPath(CACHE));
        assertTrue(saved.isDownloaded("http://h/b.mp3"));
    }
}
