/*
 * Downloads one URL per queued intent into a file or directory, one at a time on the IntentService
 * worker thread, and reports each stage through local broadcasts (DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR, CANCELLED) that carry the starting intent's extras plus FROM_URI. Cancel
 * requests are matched and applied on the main thread in onStartCommand, which sets the shared
 * cancelled flags that the running fetch sees through ProgressListener. fromUri and timestamp
 * record the download in progress so a cancel can be matched to it. broadcastManager is set in
 * onCreate and must exist before any broadcast.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download being handled, compared against incoming CANCEL requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Listener of the most recent download, replaced for each download so a cancel can flag the
     * transfer that is running.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when it already exists and overwrite is false, and
     * null on null arguments or after an IOException that has already been broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toUri == null) return null;
        File outfile = new File(toUri);
        if (outfile.isDirectory()) {
            // Only the URL is passed, so the name comes from its path; the file then goes inside
            // the given directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This is not an IOException, so it leaves both downloadFile and onHandleIntent
                // without an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outfile = new File(outfile, filename);
        }

        // An existing file counts as done: no DOWNLOADING is sent, but onHandleIntent still
        // reports DOWNLOADED.
        if (!overwrite && outfile.exists()) {
            return outfile;
        }

        // Acquire a Wi-Fi lock
        WifiManager.WifiLock wifiLock;
        // The Wi-Fi lock keeps the radio fully active while the transfer runs.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            String absoluteToUri = outfile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Caller extras go in first so the FROM_URI and TO_PATH put after them win over
                // same-named keys; TO_PATH is now the resolved file path, not the directory.
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH", absoluteToUri);
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener gets its own copy of the intent and is stored in the field before
            // fetching, so a cancel arriving during the fetch can reach it.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            // FileFetcher learns of a cancel through the value returned by the listener's
            // reportProgress.
            FileFetcher.fetch(fromUri, outfile, acceptHeader, unacceptableMimeTypes, progressListener);
            return outfile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, on IOException and on any other exception from the try block;
            // isHeld skips the release when acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Reached only after an IOException.
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a running fetch sees the cancel at its next
        // progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; run as a download it would broadcast ERROR
        if ("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel ends only the download it was for; the queued ones still run
        cancelled = false;
        // Stored in fields so onStartCommand can match a cancel to this download; a missing
        // timestamp reads as 0, which turns off the ordering check in onStartCommand.
        fromUri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TIMESTAMP", 0);
        String toUri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.OVERWRITE", true);

        // Unlike the null check inside downloadFile, this path tells receivers why nothing
        // happened.
        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download never reports DOWNLOADED, even if a
        // file came back. onStartCommand has already broadcast its CANCELLED.
        if (cancelled) {
            return;
        }
        // Null here means ERROR was already broadcast, or the arguments were null.
        if (file != null) {
            String absoluteToUri = file.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH", absoluteToUri);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // download is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.action.CANCEL")) {
                String requestedUri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
                final long requestedTimestamp = intent.getLongExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TIMESTAMP", 0);
                boolean cancelCurrent = true;
                // A cancel stamped earlier than the current download was meant for an older one:
                // request 1000 against current 2000 leaves the current download running. A zero on
                // either side skips this check.
                if (requestedTimestamp != 0 && timestamp != 0 && requestedTimestamp < timestamp) {
                    cancelCurrent = false;
                }
                // A cancel without FROM_URI stops whatever is current; one with a URI must equal
                // the current fromUri and pass the timestamp check.
                if (requestedUri == null || (requestedUri.length() > 0 && requestedUri.equals(fromUri) && cancelCurrent)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the current fromUri, which differs from the request only
                    // when the request had no URI.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // The CANCEL intent is still queued here and later ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback for one download: sends PROGRESS broadcasts and passes the cancel flag
     * back to the fetcher.
     */
    final class ProgressListener implements FileFetcher.ProgressCallback {
        // Wait till at least 5% of the total file size and at least 2MB to update.
        private static final double MIN_UPDATE_FREQ = 0.05;
        /**
         * 2 MiB, 2097152 bytes.
         */
        private static final int MIN_UPDATE_FREQ_BASE = 2 * 1024 * 1024;

        private String fromUri;
        private Intent intent;

        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The larger of 5% of the total and 2 MiB: a 104857600-byte file gives 5242880, a 10
            // MiB file gives 2097152. Before setTotalBytes is called the total is 0, so the result
            // is 2 MiB.
            return Math.max((int) (MIN_UPDATE_FREQ * totalBytes), MIN_UPDATE_FREQ_BASE);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // After a cancel no further PROGRESS is sent, and returning true tells the caller the
            // download was cancelled.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.PROGRESS_BYTES", progressBytes);
                // Stays 0 until setTotalBytes is called.
                progressIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
