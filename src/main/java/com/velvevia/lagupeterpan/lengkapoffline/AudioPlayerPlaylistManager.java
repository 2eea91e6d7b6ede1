/*
 * Handles playlists in three jobs on one background thread: LOAD reads a saved JSON playlist and
 * accepts it only if it is young enough, EXPAND builds a new playlist from string-array resources
 * around the current one and may then save it, and SAVE writes the current playlist to a file.
 * Every step calls setStatus first, so the status field, its stored copy and the STATUS extra of
 * the broadcast that follows agree. The static currentPlaylist links the jobs: LOAD and EXPAND set
 * it, EXPAND and SAVE read it. CANCEL skips the queue and marks the running Storage or Expander
 * cancelled.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.IntentService;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Results
 * go out as local broadcasts, and the current status is also stored in SharedPreferences so
 * readStatus can report it from outside this service.
 */
public class AudioPlayerPlaylistManager extends IntentService {
    /**
     * Set to true by a CANCEL in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread; volatile makes that write visible there.
     */
    private volatile boolean cancelled;
    /**
     * The Expander of the current or last EXPAND, kept so that CANCEL and onDestroy can stop it
     * from the main thread.
     */
    private volatile Playlist.Expander expander;
    /**
     * The Storage of the current or last load or save; each call of loadPlaylist or savePlaylist
     * replaces it, and CANCEL and onDestroy set its mode to CANCELLED.
     */
    private volatile Playlist.Storage storage;
    /**
     * Static, so it is shared by every instance. LOAD and EXPAND replace it before their success
     * broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * This instance's last status; broadcastError and onDestroy read it, while other code reads
     * the copy in shared preferences through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate and used by every broadcast; LocalBroadcastManager delivers only to
     * receivers registered inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Tells receivers that fileName was written; it carries no STATUS extra, since savePlaylist
     * has just stored SAVED.
     */
    private void broadcastSaved(String fileName) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One ERROR broadcast serves every kind of failure, and receivers tell the kinds apart by the
     * STATUS extra. That extra is the current status field, so callers must call setStatus before
     * this. A null file name or id is left out of the intent, not sent as a null extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(getPackagePrefix() + "broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
            intent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null)
            intent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist stored by the last successful LOAD or EXPAND, or by setCurrentPlaylist;
     * null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit intent for this service, to be passed to startService; with the age check
     * off, any saved file that parses is loaded.
     */
    static android.content.Intent createLoadIntent(android.content.Context context, String fileName) {
        android.content.Intent intent = new android.content.Intent(getPackagePrefix() + "action.LOAD", null, context, AudioPlayerPlaylistManager.class);
        intent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns the age check off. If this extra is missing, onHandleIntent falls
        // back to 86400000 ms (one day).
        intent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * This check and the two below read shared preferences, not a live instance, so they report
     * the last stored status even after the service has stopped.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, because an expand can end in a save.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Works from any ContextWrapper because the status lives in shared preferences; UNKNOWN is
     * returned while nothing has been stored yet.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        String packagePrefix = getPackagePrefix();
        // The preferences file name is the prefix without its trailing dot. saveStatus must build
        // the same name.
        android.content.SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(packagePrefix.substring(0, packagePrefix.length() - 1), android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // The stored string must be a PlaylistStatus constant name, or valueOf throws.
                return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            return defaultStatus;
        }
        return defaultStatus;
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Action and broadcast names are this prefix plus a suffix such as action.LOAD, and the
     * preferences name is the prefix without its last dot. Extra keys are spelled out in full
     * under a different prefix, so receivers must match both forms exactly.
     */
    public static String getPackagePrefix() {
        return "com.velvevia.lagupeterpan.lengkapoffline.Audioplayer_1586653847_7528da814b.PlaylistManager.";
    }

    /**
     * On success the status ends as SAVED and PLAYLIST_SAVED is sent; on failure it ends as
     * ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null file name or an empty file name ends as ERROR_SAVING without
        // touching storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A fresh Storage for each save, kept in the field so CANCEL can reach it; write does not
        // check the mode, so a save that has started still goes on to SAVED.
        storage = new Playlist.Storage(playlist);
        if (storage != null) {
            try {
                storage.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns the playlist only when it is fresh. Every other outcome returns null, with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // The time is taken before opening, so the age is measured from the moment of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                storage.read(this, fileName);
                // A cancelled or failed open returns null and leaves the status as LOADING.
                if (storage.isCancelled() || storage.hasFailed()) {
                    return null;
                }
                long age = currentTimeMillis - storage.timestamp;
                // If maxAge is 0 or less, any age is accepted. A negative age (timestamp in the
                // future) counts as stale. Example: with maxAge 86400000 and a timestamp 90000000
                // ms old, the result is STALE and null.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    Playlist playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent decides how to
                    // report it, so even a load that is later reported as cancelled has already
                    // reached AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * The field serves this instance (broadcastError, onDestroy) and the stored copy serves
     * readStatus; both are updated on every change, the field first.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String keyName, PlaylistStatus value) {
        android.content.SharedPreferences.Editor edit;
        String packagePrefix = getPackagePrefix();
        android.content.SharedPreferences sharedPreferences = getSharedPreferences(packagePrefix.substring(0, packagePrefix.length() - 1), android.content.Context.MODE_PRIVATE);
        // When the preferences or the editor are missing, the new status lives only in the field,
        // and readStatus keeps returning the previous value.
        if (sharedPreferences == null || (edit = sharedPreferences.edit()) == null) {
            return;
        }
        edit.putString(keyName, value.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        edit.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before the first intent is handled, because every broadcast helper
        // uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Storage is cancelled only when no save is under way, so a running save can finish.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.mode = Playlist.Storage.Mode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioPlayerPlaylistManager() {
        super("Audioplayer_1586653847_7528da814b_PlaylistManager");
    }

    /**
     * Runs on the worker thread, one intent at a time; a null intent, an unknown action or a
     * CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so readers briefly see
                // LOADING even for a request that fails at once with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation is checked after loading and takes precedence. A cancelled load
                    // is reported as CANCELLED_LOADING, never as loaded or not loaded.
                    if (!cancelled && ((storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                android.content.Intent loadedIntent = new android.content.Intent();
                                loadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME", playlistFileName);
                                // The id comes from the id field of the saved JSON.
                                loadedIntent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                                return;
                            }
                            return;
                        }
                        // Reached when loadPlaylist returned null and nothing was cancelled.
                        android.content.Intent notLoadedIntent = new android.content.Intent();
                        notLoadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The STATUS extra says why nothing was loaded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Reached when the file name is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static currentPlaylist, which an earlier LOAD, EXPAND or
                // setCurrentPlaylist must have set; the intent itself carries no playlist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept aside so that the error broadcasts below can name the
                    // playlist.
                    String playlistId = playlist.id;
                    // The resource ids default to 0. All four must name string arrays, because
                    // each one is passed to getStringArray.
                    int filesResId = intent.getIntExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME");
                    // An empty file name disables saving. A null name still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current one's id, title, description,
                            // artwork, author and genre, but its tracks come only from the four
                            // arrays; the current playlist's tracks are not copied.
                            expander = new Playlist.Expander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                // expand runs on this thread and checks for a cancel between
                                // tracks; build returns null once cancelled, which leaves
                                // expandedPlaylist null.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, even one that succeeded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as currentPlaylist does below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            android.content.Intent expandedIntent = new android.content.Intent();
                            expandedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, as in LOAD, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // With saving on, the status moves from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING, after PLAYLIST_EXPANDED has already gone out. Example:
                        // a file name x.json gives PLAYLIST_EXPANDED, then PLAYLIST_SAVED, with
                        // SAVED stored last.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                // SAVE uses currentPlaylist; with none set, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.FILENAME"));
                return;
            } else {
                (getPackagePrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // CANCEL is acted on here on the main thread, because onHandleIntent would only see it
        // after the queued work finishes. The intent is still passed to super, and onHandleIntent
        // then ignores it.
        if (intent != null && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
            // This flag is never reset. Later LOAD or EXPAND intents handled by this instance end
            // as cancelled.
            cancelled = true;
            if (storage != null) {
                storage.mode = Playlist.Storage.Mode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, so onDestroy runs and IntentService drops the intents
            // still queued; the intent being handled keeps running and sees the flags set above.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
