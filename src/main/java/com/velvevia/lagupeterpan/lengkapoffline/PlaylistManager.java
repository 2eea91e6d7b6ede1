/*
 * Loads, expands and saves a playlist as queued background jobs, and reports each outcome through
 * local broadcasts and a status stored in shared preferences. Callers send action intents, and
 * onHandleIntent handles them one at a time on the worker thread. Each job records its progress
 * with setStatus before it broadcasts. A loaded or expanded playlist is published through the
 * static sharedPlaylist, which the expand and save actions read, so a load must succeed before
 * either has anything to work on. Cancellation arrives on the main thread in onStartCommand and
 * reaches the worker through the volatile cancelled flag and the loader and expander objects.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Created in onCreate, so it is set before any intent is handled; every broadcast from this
     * service goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read this field, not the preferences, so the status must be set before those
     * broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // It's critical that these variables are marked volatile,
    // since they're accessed by both the main thread and the
    // background thread running the onHandleIntent() method.
    private volatile Playlist.Storage loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only to true, in onStartCommand, and never cleared. Once a cancel arrives, each later
     * load or expand handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static and shared by every component in the process. It holds the last playlist that was
     * loaded or expanded, and the expand and save actions read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * The string is the name of the worker thread that IntentService creates.
     */
    public PlaylistManager() {
        super("Audioplayer_1586653846_cde561645b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing while the status is SAVING is left running, so tearing down the
        // service does not mark an in-progress save as cancelled. A read, or a write under any
        // other status, is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.mode = Playlist.Storage.Mode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel request can therefore take
     * effect while onHandleIntent is still busy with an earlier load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getCancelPlaylistProcessingActionName().equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.Storage.Mode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy. The cancel intent is still
                // passed to super below and queued, but its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist from this intent
     * is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {

        Intent intent = new Intent(getLoadPlaylistActionName(), null,
                context, PlaylistManager.class);

        intent.putExtra(getPlaylistFileNameExtraName(),
                playlistFileName);
        intent.putExtra(getMaxAgeExtraName(), 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus committed to shared preferences. Any component in the app
     * can call it with a ContextWrapper, even when no service instance exists. If nothing has been
     * stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(
                getKeyPrefix(), Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(getStatusKeyName())) {
                // This may throw an IllegalArgumentException for an invalid enum value
                return PlaylistStatus.valueOf(sp.getString(
                        getStatusKeyName(), PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the volatile field and the stored copy. commit() writes synchronously on the worker
     * thread, so the value is already stored before the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(getStatusKeyName(), status);
    }

    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
                getKeyPrefix(), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(keyName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Serves as the shared preferences file name and matches the prefix of the action and
     * broadcast names. The extra names use a separate fixed package prefix.
     */
    private static String getKeyPrefix() {
        return getNamePrefix() + ".PlaylistManager";
    }

    private static String getNamePrefix() {
        return "com.velvevia.lagupeterpan.lengkapoffline.Audioplayer_1586653846_cde561645b";
    }

    /**
     * The preferences name followed by a dot.
     */
    public static String getStatusKeyPrefix() {
        return getKeyPrefix() + '.';
    }

    private static String getStatusKeyName() {
        return "STATUS";
    }

    private static String getLoadPlaylistActionName() {
        return getNamePrefix() + ".PlaylistManager.action.LOAD";
    }

    private static String getExpandPlaylistActionName() {
        return getNamePrefix() + ".PlaylistManager.action.EXPAND";
    }

    private static String getSavePlaylistActionName() {
        return getNamePrefix() + ".PlaylistManager.action.SAVE";
    }

    private static String getCancelPlaylistProcessingActionName() {
        return getNamePrefix() + ".PlaylistManager.action.CANCEL";
    }

    private static String getPlaylistLoadedBroadcastName() {
        return getNamePrefix() + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    }

    private static String getPlaylistNotLoadedBroadcastName() {
        return getNamePrefix() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    }

    private static String getPlaylistSavedBroadcastName() {
        return getNamePrefix() + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    private static String getPlaylistExpandedBroadcastName() {
        return getNamePrefix() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }

    private static String getPlaylistFileNameExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME";
    }

    private static String getPlaylistIdExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
    }

    private static String getMaxAgeExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    private static String getErrorBroadcastName() {
        return getNamePrefix() + ".PlaylistManager.broadcast.ERROR";
    }

    private static String getStatusExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.STATUS";
    }

    private static String getFilesResIdExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILES_RES_ID";
    }

    private static String getTitlesResIdExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
    }

    private static String getTrackTypesResIdExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private static String getDescriptionsResIdExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    private static String getSaveAfterExpandingExtraName() {
        return "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Each of these helpers reads the stored status afresh through getStatus, and so may throw as
     * getStatus does.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (getLoadPlaylistActionName().equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra(
                        getPlaylistFileNameExtraName());

                // Defaults to one day
                long maxAge = intent.getLongExtra(getMaxAgeExtraName(),
                        86400000L);

                // Both null and the empty string are rejected before any read. The error broadcast
                // then carries only the status, because the file name extra is added only when it
                // is not null.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxAge);

                // Checked after the read, because onStartCommand can cancel while loadPlaylist
                // runs. On this path sharedPlaylist is not updated, even if loadPlaylist already
                // handed the playlist to AudioService.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                // loadPlaylist returns null with the status STALE, NOT_FOUND or ERROR_LOADING, or
                // still LOADING when the loader reports a failure without throwing. That status
                // goes out with the broadcast so receivers can tell these cases apart.
                if (playlist == null) {

                    // Broadcast that the playlist was not loaded, together
                    // with the playlist status.

                    final Intent loadBroadcastIntent = new Intent();

                    loadBroadcastIntent.setAction(
                            getPlaylistNotLoadedBroadcastName());
                    loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcastIntent.putExtra(
                            getStatusExtraName(), status.name());
                    loadBroadcastIntent.putExtra(
                            getPlaylistFileNameExtraName(), playlistFileName);

                    broadcastManager.sendBroadcast(loadBroadcastIntent);

                } else {

                    if (playlist != null) {

                        // Broadcast that the playlist is available.

                        final Intent loadBroadcastIntent = new Intent();

                        loadBroadcastIntent.setAction(
                                getPlaylistLoadedBroadcastName());
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the reference of the singleton...
                        sharedPlaylist = playlist;

                        // ...and broadcast the name and ID.
                        loadBroadcastIntent.putExtra(
                                getPlaylistFileNameExtraName(), playlistFileName);
                        loadBroadcastIntent.putExtra(
                                getPlaylistIdExtraName(), playlist.id);

                        broadcastManager.sendBroadcast(loadBroadcastIntent);
                    }
                    return;
                }
            } else if (getExpandPlaylistActionName().equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Each id must name a string-array resource. A missing extra falls back to 0.
                int filesResId = intent.getIntExtra(getFilesResIdExtraName(), 0);
                int titlesResId = intent.getIntExtra(getTitlesResIdExtraName(), 0);
                int descriptionsResId = intent.getIntExtra(
                        getDescriptionsResIdExtraName(), 0);
                int trackTypesResId = intent.getIntExtra(
                        getTrackTypesResIdExtraName(), 0);
                Resources res = null;
                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                // Expansion works on whatever playlist an earlier load or expand published.
                // Without one, it fails at once with ERROR_EXPANDING.
                playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String filename = intent.getStringExtra(
                        getPlaylistFileNameExtraName());

                // The only filename check here is for the empty string. With the flag set and no
                // filename extra, null passes, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(getSaveAfterExpandingExtraName(), false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs, so that a cancel from
                        // onStartCommand or onDestroy can reach this expander while it works.
                        this.expander = new Playlist.Expander(playlist.id, playlist.title);
                        if (expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy metadata to the playlist expander
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;

                            // Expand the tracks using the expander.
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Catches a cancel that arrived during expand. The result is dropped and
                // sharedPlaylist keeps the unexpanded playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // Also null when getResources() returned null, which lands in the ERROR_EXPANDING
                // branch below.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, which replaces sharedPlaylist below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        // Broadcast that the playlist has been expanded.
                        final Intent expandBroadcastIntent = new Intent();

                        expandBroadcastIntent.setAction(
                                getPlaylistExpandedBroadcastName());
                        expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the reference of the singleton...
                        sharedPlaylist = expandedPlaylist;

                        // ...and broadcast the ID of the expanded playlist.
                        expandBroadcastIntent.putExtra(
                                getPlaylistIdExtraName(), expandedPlaylist.id);

                        // sharedPlaylist is assigned before the broadcast is sent, so a receiver
                        // that calls getSharedPlaylist gets the expanded playlist.
                        broadcastManager.sendBroadcast(expandBroadcastIntent);
                    }

                    if (saveAfterExpanding) {

                        // Saves under the same filename after the expanded broadcast, so the
                        // status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);

                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if (getSavePlaylistActionName().equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        getPlaylistFileNameExtraName());

                // Saves whatever sharedPlaylist holds right now. If nothing has been loaded, it
                // ends with ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);

            } else if (getCancelPlaylistProcessingActionName().equals(action)) {

            }

        }
    }

    /**
     * Shared by the save action and save-after-expanding. Any IOException, including from a bad
     * filename, becomes ERROR_SAVING and an error broadcast. Other exceptions are not caught here.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so that cancellation can reach it. Because the status is already
        // SAVING, onDestroy leaves this write alone.
        loader = new Playlist.Storage(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(getPlaylistSavedBroadcastName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getPlaylistFileNameExtraName(), fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends one broadcast for every failure and cancellation. Receivers tell the cases apart by
     * the status extra, so callers must call setStatus first. The file name and id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getErrorBroadcastName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getStatusExtraName(), status.name());
        if (filename != null) {
            intent.putExtra(getPlaylistFileNameExtraName(), filename);
        }
        if (playlistId != null) {
            intent.putExtra(getPlaylistIdExtraName(), playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the file through a fresh loader and accepts it only when the loader neither cancelled
     * nor failed and the age check passes. Only in that case does it set FRESH, notify
     * AudioService and return the playlist; every other path returns null.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        loader = new Playlist.Storage();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before the read, so the time the read takes is not counted in the age.
            final long now = System.currentTimeMillis();
            loader.read(this, playlistFileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // With maxAge 0, any timestamp is accepted. With maxAge 86400000 and a timestamp
                // one hour old, age is 3600000 and the playlist is FRESH. A timestamp later than
                // now gives a negative age, which counts as STALE.
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    final Playlist playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND without a stack trace. Other read errors
            // print one and become ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

}
