/*
 * At creation it registers local broadcast receivers for playlist and cache events, starts and
 * binds the audio cache service, and asks PlaylistManager to load the saved playlist. A
 * PLAYLIST_NOT_LOADED answer makes it expand the playlist from bundled resources; any other
 * playlist answer shows the shared playlist. Each row reads its track's cache status from the
 * bound service, falling back to READY until it is connected, and every cache broadcast redraws
 * the rows. Track info is read on a pool thread while dialog 3 shows, and only the latest
 * request's outcome fills the track fields and opens dialog 2. On every stop the cache service is
 * sent a save request.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's screen: it lists the playlist's tracks, plays the one tapped, and from a track's menu
 * shows its info or downloads it for offline listening. The options menu links to the store page.
 */
public class AudioPlayerActivity extends Activity {
    /**
     * Key prefix of the extras sent with PlaylistManager's EXPAND request.
     */
    private static final String PLAYLIST_EXTRA = "com.velvevia.lagupeterpan.lengkapoffline.PlaylistManager.extra.";
    /**
     * Same text as AudioCacheSaver.PREFIX; actions and extras exchanged with the cache services
     * are built on it.
     */
    private static final String CACHE = "com.sampleapps.lagupeterpan.lengkapoffline.";
    /**
     * Name of the cache file selected on the service as soon as it is bound.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * These fields are read by onCreateDialog(2) to build the info dialog, and they are filled
     * just before it is shown.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Text of the status line: playTrack clears it, while error broadcasts, a failed download
     * request and PlayTrackCallback set it.
     */
    String statusMessage;
    /**
     * True from opening dialog 2 until it is dismissed.
     */
    boolean showingTrackInfo;

    /** The metadata read in flight; a result for any other request is dropped. */
    private Object trackInfoRequest;
    /** The title of the track whose info is being read, shown by dialog 3. */
    private String loadingTrackTitle;

    /**
     * Null until the bind completes and again after disconnection; row binding and the track menu
     * check for null before use.
     */
    private AudioCacheContract cacheService;
    /**
     * The rows of the list, replaced as a whole by showPlaylist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView statusView;
    private ImageView artworkView;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is unwrapped to the service object itself, so later calls are plain
            // method calls on it.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The file is selected before the refresh, so rows drawn as READY before binding are
            // redrawn from the service.
            cacheService.selectFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matched by suffix because the prefix comes from
            // PlaylistManager.getStatusKeyPrefix(); PLAYLIST_LOADED and PLAYLIST_EXPANDED both
            // show the shared playlist.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(PlaylistManager.getSharedPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws all rows, but only one carrying an error message
            // changes the status line.
            String error = intent.getStringExtra(CACHE + "extra.ERROR_MESSAGE");
            if (error != null) {
                statusMessage = error;
                statusView.setText(statusMessage);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        statusView = findViewById(R.id.status_message);
        artworkView = findViewById(R.id.playlist_artwork);
        RecyclerView list = findViewById(R.id.track_list);
        // One column makes the grid a plain vertical list.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        String playlistBroadcast = PlaylistManager.getStatusKeyPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(playlistBroadcast + "PLAYLIST_LOADED");
        filter.addAction(playlistBroadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(playlistBroadcast + "PLAYLIST_EXPANDED");
        // CATEGORY_DEFAULT is listed because the broadcasts carry it, and every category of an
        // intent has to be in the filter for a match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, filter);
        // STATUS_CHANGE and the five result actions all lead to the same row refresh.
        filter = new IntentFilter(CACHE + "AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(CACHE + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, filter);

        // The service is started as well as bound, so it keeps running after unbinding; the START
        // request is queued before the bind.
        startService(new Intent(CACHE + "AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The load is requested only after both receivers are registered, so its answer cannot
        // arrive unheard.
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is sent from onStop rather than onDestroy because a stopped activity can be
        // killed without onDestroy running.
        Intent save = new Intent(CACHE + "AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        save.putExtra(CACHE + "extra.ONLY_IF_CHANGED", true);
        startService(save);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's receivers and binding; the started cache service keeps running.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the base playlist from resources is expanded with the bundled tracks and
     * saved.
     */
    private void expandPlaylist() {
        // An empty playlist is installed first, so the shared playlist is not null while
        // PlaylistManager fills it from the resource arrays passed below.
        PlaylistManager.setSharedPlaylist(new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_title), getString(R.string.playlist_author),
                getString(R.string.playlist_artwork), getString(R.string.playlist_description),
                getString(R.string.playlist_genre), new ArrayList<>()));
        Intent expand = new Intent(PlaylistManager.getStatusKeyPrefix() + "action.EXPAND", null,
                this, PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // The same file name the load request in onCreate uses, so a saved expansion is what later
        // loads read.
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_file));
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        // A null shared playlist leaves the screen as it is.
        if (playlist == null) {
            return;
        }
        setTitle(playlist.title);
        Glide.with(this).load(playlist.artwork).into(artworkView);
        // Tracks are copied into the adapter's own list, so later changes to the playlist object
        // show only after the next playlist broadcast.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    private void playTrack(AudioItem item) {
        // The status line is redrawn as soon as load returns, showing whatever PlayTrackCallback
        // has stored by then.
        statusMessage = "";
        new TrackLoader(this, cacheService).load(item, new PlayTrackCallback(this, item));
        statusView.setText(statusMessage);
    }

    static void playLoadedTrack(AudioPlayerActivity activity, AudioItem item, LoaderResult result) {
        // Playback is handed to AudioService with the loader's source.
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_SOURCE, result.source));
    }

    /**
     * Reads the track's metadata off the main thread while dialog 3 shows, then runs
     * ShowTrackInfoCallback with it, ShowNoTrackInfo when the track has nothing to read, or
     * ShowTrackInfoError when reading fails.
     */
    private void showTrackInfo(AudioItem item) {
        // A fresh object per request acts as a token: deliverTrackInfo compares it by identity
        // with trackInfoRequest, so a read that is older or was cancelled from dialog 3 is
        // dropped.
        Object request = new Object();
        trackInfoRequest = request;
        loadingTrackTitle = item.title;
        // showDialog reuses a dialog already created for an id, so without this removal the
        // previous track's title would show.
        removeDialog(3); // built anew with this track's title
        showDialog(3);
        new TrackLoader(this, cacheService).load(item, new TrackLoader.Callback() {
            @Override
            public void onResult(LoaderResult result) {
                // MediaMetadataRetriever does file or network I/O, so it runs on a pool thread
                // rather than the main thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    Runnable outcome;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // A downloaded result is opened as a local path; otherwise the source is
                        // opened as a URL with an empty header map.
                        if (result.downloaded) {
                            retriever.setDataSource(result.source);
                        } else {
                            retriever.setDataSource(result.source, new HashMap<>());
                        }
                        TrackInfo info = new TrackInfo(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                        TrackInfoCallback callback = new ShowTrackInfoCallback(AudioPlayerActivity.this, item);
                        // The callback is built here but run later on the main thread, because it
                        // touches dialogs and activity fields.
                        outcome = () -> callback.onTrackInfo(info);
                    } catch (RuntimeException e) {
                        outcome = new ShowTrackInfoError(AudioPlayerActivity.this);
                    } finally {
                        try {
                            // Release is always attempted and any failure of it ignored, so the
                            // outcome is still delivered.
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                    deliverTrackInfo(request, outcome);
                });
            }

            @Override
            public void onStatus(String response, int code) {
                // A status instead of a result means there is nothing to read, so dialog 2 opens
                // with only the title and description.
                deliverTrackInfo(request, new ShowNoTrackInfo(AudioPlayerActivity.this, item));
            }
        });
    }

    private void deliverTrackInfo(Object request, Runnable outcome) {
        // The check runs on the main thread, where trackInfoRequest is changed, so it cannot
        // interleave with a new request or a cancel.
        runOnUiThread(() -> {
            if (request == trackInfoRequest) {
                outcome.run();
            }
        });
    }

    /** Ends the pending info request. */
    static void endTrackInfoRequest(AudioPlayerActivity activity) {
        activity.trackInfoRequest = null;
    }

    /** Drops dialog 2, so that it is built anew from the track fields. */
    static void dropTrackInfoDialog(AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    /** Clears the loading state. */
    static void clearLoadingTrack(AudioPlayerActivity activity) {
        activity.loadingTrackTitle = null;
    }

    /**
     * Loading callback for one item. The result goes back to the activity together with that item.
     */
    private static final class PlayTrackCallback implements TrackLoader.Callback {
        final AudioPlayerActivity outer;
        final AudioItem item;

        PlayTrackCallback(AudioPlayerActivity instance, AudioItem audioItem) {
            this.outer = instance;
            this.item = audioItem;
        }

        @Override
        public final void onResult(LoaderResult loaderResult) {
            AudioPlayerActivity.playLoadedTrack(outer, item, loaderResult);
        }

        @Override
        public final void onStatus(String response, int code) {
            // Only codes -3 and -1 store the response as the status message. All other codes are
            // ignored.
            switch (code) {
            case -3:
            case -1:
                outer.statusMessage = response;
                break;
            }
        }
    }

    private static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final AudioPlayerActivity outer;
        final AudioItem item;

        ShowTrackInfoCallback(AudioPlayerActivity instance, AudioItem audioItem) {
            this.outer = instance;
            this.item = audioItem;
        }

        /**
         * Closes dialog 3, fills the activity's track fields and then opens dialog 2.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog closes and the token is cleared first, so any other outcome for
            // this request is dropped.
            outer.removeDialog(3);
            AudioPlayerActivity.endTrackInfoRequest(outer);
            outer.trackTitle = item.title;

            // With no info, artist, album and genre are blanked so values from an earlier track are
            // not shown.
            if (info != null) {
                outer.trackArtist = info.artist;
                outer.trackAlbum = info.album;
                outer.trackGenre = info.genre;

            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";

            }
            // No comment is read from the metadata, so this line is always blank.
            outer.trackComment = "";
            outer.trackDescription = item.description;

            AudioPlayerActivity.dropTrackInfoDialog(outer);

            // Set before the dialog opens; the dismiss listener of dialog 2 sets it back to false.
            outer.showingTrackInfo = true;
            AudioPlayerActivity.clearLoadingTrack(outer);
            outer.showDialog(2);
        }
    }

    private static final class ShowNoTrackInfo implements Runnable {
        final AudioPlayerActivity outer;
        final AudioItem item;

        ShowNoTrackInfo(AudioPlayerActivity instance, AudioItem audioItem) {
            this.outer = instance;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // The same steps as ShowTrackInfoCallback with no info, taken when the loader reports
            // a status instead of a result.
            outer.removeDialog(3);
            AudioPlayerActivity.endTrackInfoRequest(outer);
            AudioPlayerActivity.clearLoadingTrack(outer);

            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackDescription = item.description;

            AudioPlayerActivity.dropTrackInfoDialog(outer);

            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    private static final class ShowTrackInfoError implements Runnable {
        final AudioPlayerActivity outer;

        ShowTrackInfoError(AudioPlayerActivity instance) {
            this.outer = instance;
        }

        @Override
        public final void run() {
            // Closes the progress dialog and shows a long toast instead of dialog 2.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this only for an id with no dialog cached, which is why callers
        // remove a dialog before showing it again.
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info_format, trackArtist, trackAlbum,
                            trackGenre, trackComment, trackDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Any kind of dismissal clears showingTrackInfo.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setTitle(loadingTrackTitle);
            dialog.setMessage(getString(R.string.loading_track_info));
            // Cancelling the progress dialog clears the token, so the pending read's outcome is
            // thrown away when it arrives.
            dialog.setOnCancelListener(d -> trackInfoRequest = null);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Track info works without the service; download, cancel and delete need it and do nothing
     * while it is unbound.
     */
    private void onTrackMenu(AudioItem item, int itemId) {
        if (itemId == R.id.menu_track_info) {
            showTrackInfo(item);
        } else if (cacheService == null) {
            return;
        } else if (itemId == R.id.menu_download) {
            // download returning false is shown to the user as the no-network message.
            if (!cacheService.download(item.file)) {
                statusMessage = getString(R.string.no_network);
                statusView.setText(statusMessage);
            }
        } else if (itemId == R.id.menu_cancel_download) {
            cacheService.cancelDownload(item.file);
        } else if (itemId == R.id.menu_delete_download) {
            cacheService.deleteCached(item.file);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_store_link) {
            new StoreLink().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Until the service is bound, every row shows READY.
            CacheItem.CacheItemStatus status = cacheService != null
                    ? cacheService.getCacheItem(item.file).status : CacheItem.CacheItemStatus.READY;
            // The status ordinal indexes the cache_status string array, so that array needs one
            // label per CacheItemStatus value, in declaration order.
            holder.status.setText(getResources().getStringArray(R.array.cache_status)[status.ordinal()]);
            // Listeners are set on every bind because a recycled holder would otherwise still act
            // on its previous row's item.
            holder.itemView.setOnClickListener(v -> playTrack(item));
            holder.itemView.setOnLongClickListener(v -> {
                // A long press opens the track menu anchored to the row and consumes the event.
                PopupMenu menu = new PopupMenu(AudioPlayerActivity.this, v);
                menu.inflate(R.menu.track);
                menu.setOnMenuItemClickListener(menuItem -> {
                    onTrackMenu(item, menuItem.getItemId());
                    return true;
                });
                menu.show();
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
        }
    }
}
