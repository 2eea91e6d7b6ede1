/*
 * Keeps one in-memory AudioCacheMap of audio items for the selected cache file, starts downloads
 * through FileDownloader, and hands the loading, saving and updating of cache files to
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their results come back as local
 * broadcasts to four inner receivers, which are registered in onCreate and unregistered in
 * onDestroy. The receivers update item statuses, the pending-download set and the foreground
 * count, then re-broadcast AudioCache actions. The static cacheRegistry maps file names to maps so
 * that a file's map can be found by name. Comparing lastChangeTime with lastSaveTime decides
 * whether a save runs when the last download ends or when the service is destroyed.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves clients both through binding, which hands out a ServiceBinder around this instance, and
 * through start intents dispatched in onStartCommand; both routes reach the same public methods
 * and the same current map.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

   /**
    * Capacity argument passed to every AudioCacheMap this service creates and returned by
    * getMaxSize; the map decides what it means.
    */
   private static final int maxSize = 1024;
   /**
    * Static, so it outlives any single service instance; it stays null until the first
    * registerCache call creates it as a ConcurrentHashMap keyed by cache file name.
    */
   private static Map<String, AudioCacheMap> cacheRegistry;
   /**
    * Name of the cache file the current map belongs to. It is empty until selectFile picks one.
    * Downloads are tagged with this name, and saves fall back to it.
    */
   private String currentFileName = "";
   /**
    * File name of the save last started. startSaver refuses to start that same name again, and
    * saver broadcasts for any other name are ignored. onCreate sets it to empty, and each saver
    * outcome clears it.
    */
   private String savingFileName;
   /**
    * File name of the load last started by startLoader; only loader outcomes for this name are
    * reported, and a LOADED, CANCELLED or plain-load failure for it clears it.
    */
   private String loadingFileName;
   /**
    * A file whose load waits for the running save; any saver outcome starts it with startLoader
    * and clears it, and startLoader also clears it when that file is loaded directly.
    */
   private String queuedFileName = "";
   /**
    * Changes count as unsaved only while lastChangeTime is strictly greater than lastSaveTime,
    * both in milliseconds. lastSaveTime advances only on a successful save, to the time that save
    * was started (savingStartTime), so changes made while it writes stay unsaved.
    */
   private long lastSaveTime;
   /**
    * Set to the current time on every item status change and whenever a loaded cache file is
    * adopted or merged.
    */
   private long lastChangeTime;
   /**
    * Start time of the latest save; it is copied into lastSaveTime only when that save reports
    * SAVED.
    */
   private long savingStartTime;
   /**
    * Used to create the notification channel and to update the download notification's progress in
    * place.
    */
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Number of downloads holding the foreground notification. It goes up by one for each started
    * download and down by one when a pending download ends. At zero or below it is clamped to 0, a
    * save runs if there are changes, and the foreground notification is removed.
    */
   private int activeDownloadCount;
   /**
    * URIs handed to the downloader whose outcome has not been handled yet. It is created on the
    * first add and set back to null after the last removal, so it is null whenever it would be
    * empty.
    */
   private Set<String> pendingDownloads;
   /**
    * Given to each map this service makes current, so a map's own deletions become DELETED
    * broadcasts, or ERROR broadcasts carrying the unable_to_delete_file message with the path.
    */
   private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
      @Override
      public final void onDeleted(String uri, String filePath, boolean success) {
         if (success) {
            broadcastDeleted(uri, filePath);
         } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
         }
      }
   };
   /**
    * The current map; onCreate attaches cacheStatusListener to it. It is swapped on file switches
    * and merges and set to null in onDestroy, which is why the public methods check for null.
    */
   private AudioCacheMap cache =
         new AudioCacheMap(maxSize, deleteListener);
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Optional extra listener; cacheStatusListener calls it after sending its broadcast, and only
    * when it is non-null.
    */
   private AudioCacheContract.StatusListener statusListener;
   // Marks the cache as changed and forwards every status update
   private AudioCacheContract.StatusListener cacheStatusListener = new AudioCacheContract.StatusListener() {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
         lastChangeTime = System.currentTimeMillis();
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.STATUS_CHANGE");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.STATUS", status.name());
         broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILE", uri);
         localBroadcastManager.sendBroadcast(broadcastIntent);
         if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
         }
      }
   };
   /**
    * Set in onCreate; every broadcast this service sends or receives goes through it, so they stay
    * within the app process.
    */
   LocalBroadcastManager localBroadcastManager;

   /**
    * Package-private access to the capacity shared by all maps created here.
    */
   static int getMaxSize() {
      return maxSize;
   }

   /**
    * Puts map under fileName, or removes the entry when map is null; a null or empty fileName does
    * nothing. For example, registerCache("a", null) drops "a", and a later findCache("a") returns
    * null.
    */
   public static void registerCache(String fileName, AudioCacheMap map) {
      if (fileName != null && fileName.length() > 0) {
         if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
         }
         if (cacheRegistry != null) {
            if (map != null) {
               cacheRegistry.put(fileName, map);
               return;
            }
            cacheRegistry.remove(fileName);
         }
      }
   }

   /**
    * Returns null for a null or empty name, before anything has been registered, or when the name
    * has no entry.
    */
   public static AudioCacheMap findCache(String fileName) {
      return fileName != null && fileName.length() > 0 && cacheRegistry != null ? cacheRegistry.get(fileName) : null;
   }

   /**
    * Records in the private "AudioCacheService" preferences that fileName has no cache file to
    * merge, under the key "notfound_" plus the name. loadIfNotFound reads the same key and then
    * skips that file. apply() writes in the background.
    */
   private static void markNotFound(Context context, String fileName) {
      if (fileName != null && fileName.length() > 0) {
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
               editor.apply();
            }
         }
      }
   }

   /**
    * Each call counts one more active download. Because the same notification id is used every
    * time, startForeground keeps a single notification for all running downloads.
    */
   private void showForegroundNotification(Notification notification) {
      activeDownloadCount++;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Starts AudioCacheSaver for fileName unless that name is already being saved or an argument is
    * missing. The map is registered first because the intent carries only the file name.
    * savingStartTime is taken before the service starts, so changes made during the write stay
    * newer than it.
    */
   private void startSaver(String fileName, AudioCacheMap cache) {
      if (fileName != null && fileName.length() > 0 && cache != null &&
            !fileName.equals(savingFileName)) {

         Intent intent = new Intent(this, AudioCacheSaver.class);
         registerCache(fileName, cache);
         intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME", fileName);
         savingFileName = fileName;
         savingStartTime = System.currentTimeMillis();
         ContextCompat.startForegroundService(this, intent);
      }
   }

   /**
    * Starts AudioCacheLoader for fileName unless that same name is already loading. The outcome
    * arrives later at AudioCacheLoaderReceiver; nothing about the current map changes here.
    */
   final void startLoader(String fileName) {
      if (fileName != null && fileName.length() > 0 &&
            !fileName.equals(loadingFileName)) {

         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME", fileName);
         loadingFileName = fileName;
         startService(intent);
         if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
         }
      }
   }

   /**
    * Like the other item setters, this forwards to the current map and does nothing once onDestroy
    * has cleared it.
    */
   public final void setProgress(String uri, int progress) {
      if (cache != null) {
         cache.setProgress(uri, progress);
      }
   }

   /**
    * Returns a new binder around this instance on each bind; bound clients call the public final
    * methods through it.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(
            this);
   }

   /**
    * Makes fileName's registered map current. With no registered map, a fresh empty map replaces
    * the current one, is registered under the name, and a load starts; when that load reports
    * LOADED, this method runs again with loadIfNeeded true. With a registered map, that map takes
    * over this service's listeners and, only if loadIfNeeded is true, has merge called on it with
    * the outgoing map.
    */
   private void switchCurrentFile(String fileName, boolean loadIfNeeded) {
      AudioCacheMap fileCache = findCache(fileName);
      if (fileCache == null) {
         cache = new AudioCacheMap(maxSize, deleteListener);
         cache.statusListener = cacheStatusListener;
         registerCache(fileName, cache);
         startLoader(fileName);
      } else {
         // Listeners are reassigned because a registered map can outlive a service instance, and
         // onDestroy clears a map's listeners.
         fileCache.deleteListener = deleteListener;
         fileCache.statusListener = cacheStatusListener;
         if (loadIfNeeded && cache != null && fileCache != cache) {
            fileCache.merge(cache);
         }

         cache = fileCache;
      }

      // Set in both branches, so downloads started from now on are tagged with the new name even
      // while its load is still running.
      currentFileName = fileName;
   }

   public final void setProgressStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
      if (cache != null) {
         cache.setProgressStatus(uri, progress, status);
      }
   }

   public final void setStatus(String uri, CacheItem.CacheItemStatus status) {
      if (cache != null) {
         cache.setStatus(uri, status);
      }
   }

   /**
    * Tells listeners that uri finished downloading to filePath; sent from the downloader and
    * updater receivers.
    */
   final void broadcastDownloaded(String uri, String filePath) {
      Intent broadcastIntent = new Intent();
      broadcastIntent
            .setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.DOWNLOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI",
            uri);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH",
            filePath);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Sent instead of starting a download when the item is already downloaded and its file still
    * exists.
    */
   private void broadcastAlreadyInCache(String uri, String filePath) {
      Intent broadcastIntent = new Intent();
      broadcastIntent
            .setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI",
            uri);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH",
            filePath);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   public final void setComplete(String uri, boolean complete) {
      if (cache != null) {
         cache.setDownloaded(uri, complete);
      }
   }

   /**
    * Returns true when uri is already pending, already cached with an existing file, or a download
    * was started. It returns false when there is no map, the uri is empty, or there is no network.
    * The overwrite argument only decides whether the cache check is skipped; the intent always
    * sends OVERWRITE false to the downloader.
    */
   public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                      PendingIntent action) {
      Notification notification;

      // Checked first, so a repeated request for a running download neither starts a second
      // downloader job nor adds another foreground count.
      if (isPendingDownload(uri)) return true;
      if (cache != null && uri != null && uri.length() > 0) {
         // A record marked downloaded whose file has gone falls through to a fresh download
         // instead of being reported as cached.
         if (!overwrite && cache.isDownloaded(uri)) {
            String filePath = cache.getFilePath(uri);
            if (new File(filePath).exists()) {
               cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
               broadcastAlreadyInCache(uri, filePath);
               return true;
            }
         }

         // Everything below runs only with a connection; otherwise the method returns false
         // without changing the item.
         if (NetworkUtil.isConnected()) {
            // Going foreground before starting the downloader keeps the service running during the
            // download. The text stays empty until the first PROGRESS broadcast fills in the file
            // name.
            notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            cache.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
            // The directory is created so the downloader can write to the target path. The file
            // name is generated and stored on the item before getFilePath reads it into TO_PATH.
            File cacheDirFile = new File(cache.getDirectory());
            cacheDirFile.mkdirs();
            String name = cache.createFileName(uri);
            cache.setFileName(uri, name);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", uri);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH",
                  cache.getFilePath(uri));
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ACCEPT_HEADER",
                  "audio/*");
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY", autoplay);
            // Tags the job with the current cache file, so the downloader receiver can tell
            // whether a result belongs to the current map even after selectFile has switched
            // files.
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUDIO_CACHE_FILENAME",
                  currentFileName);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TIMESTAMP", System.currentTimeMillis());
            if (action != null) {
               intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY_INTENT", action);
            }
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.OVERWRITE", false);
            // text/html is the only entry in the list of MIME types the downloader is told not to
            // accept.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent
                  .putStringArrayListExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
            startService(intent);
            // Marks uri pending, so repeat requests return early and later downloader results for
            // it release its foreground count.
            addPendingDownload(uri);
            return true;
         }
      }

      return false;
   }

   /**
    * Returns empty when no map is current.
    */
   public final String getCacheDirectory() {
      if (cache != null) return cache.getDirectory();
      return "";
   }

   final void broadcastDeleted(String uri, String filePath) {
      Intent broadcastIntent = new Intent();
      broadcastIntent
            .setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.DELETED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI",
            uri);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH",
            filePath);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Generic failure with an empty FILE and no ERROR_MESSAGE, used when there is no message to
    * pass on.
    */
   final void broadcastError() {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILE", "");
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Starts a merge load of another cache file into the current one, unless that file was marked
    * not found earlier or is the current file; fileName must not be null. With MERGE_AND_DELETE
    * set, AudioCacheLoaderReceiver merges the current map into the loaded one, makes it current
    * under currentFileName and deletes the other file. A missing file is recorded with
    * markNotFound so later calls skip it.
    */
   public final void loadIfNotFound(String fileName) {
      if (fileName.length() > 0) {
         boolean notFound = false;
         SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null) {
            notFound = preferences.getBoolean("notfound_".concat(String.valueOf(fileName)), false);
         }
         if (!notFound &&
               !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME", fileName);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
         }
      }
   }

   /**
    * Error broadcast that carries the uri as FILE along with a readable message; used for failed
    * deletions.
    */
   final void broadcastErrorMessage(String uri, String error) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent
            .putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ERROR_MESSAGE", error);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILE", uri);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Switches the current cache file; fileName must not be null, and empty names and the current
    * name are ignored. With no current name yet, switchCurrentFile runs with loadIfNeeded true, so
    * an already registered map for fileName is merged with the current one. Otherwise the current
    * map is registered and saved under its old name, and the new file is switched in without
    * merging.
    */
   public final void selectFile(String fileName) {
      if (fileName.length() > 0) {
         if (cache != null) {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
               switchCurrentFile(fileName, true);
               return;
            }
            registerCache(currentFileName, cache);
            // Saving before the switch writes the outgoing map under its own name while it is
            // still the current map.
            saveCurrent(currentFileName);
         }

         switchCurrentFile(fileName, false);
      }
   }

   /**
    * True only for URIs added by startDownload or a DOWNLOADING broadcast and not yet removed by a
    * downloaded, cancelled or error result.
    */
   final boolean isPendingDownload(String uri) {
      return pendingDownloads != null && uri != null &&
            pendingDownloads.contains(uri);
   }

   /**
    * Plain download: uses the cached file if it exists, with no autoplay and no action.
    */
   public final boolean download(String uri) {
      return this.startDownload(uri, false, false, null);
   }

   /**
    * For example, a save started at 4000 ms that reports SAVED sets lastSaveTime to 4000. A status
    * change at 4500 ms during the write keeps this true, so the next saveIfChanged saves again.
    */
   private boolean hasUnsavedChanges() {
      return lastChangeTime > lastSaveTime;
   }

   /**
    * Saves the current map under currentFileName; startSaver ignores the call if that name is
    * empty or already being saved.
    */
   private void saveIfChanged() {
      if (hasUnsavedChanges()) {
         startSaver(currentFileName, cache);
      }
   }

   /**
    * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING. The status,
    * pending set and foreground count change later, when the CANCELLED broadcast reaches
    * FileDownloaderReceiver.
    */
   public final void cancelDownload(String uri) {
      if (cache != null && uri != null && uri.length() > 0) {
         CacheItem.CacheItemStatus status = cache.getStatus(uri);
         if (status == CacheItem.CacheItemStatus.QUEUED ||
               status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", uri);
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUDIO_CACHE_FILENAME",
                  currentFileName);
            startService(intent);
         }
      }

   }

   /**
    * Deletes a downloaded item's file; it requires a network connection. It returns true whenever
    * the item is marked downloaded, before the asynchronous delete has finished, and the result is
    * reported only through DELETED or ERROR broadcasts. It returns false when there is no map, the
    * uri is empty, there is no connection, or the item is not marked downloaded.
    */
   public final boolean deleteCached(String uri) {
      if (cache != null && uri != null && uri.length() > 0 &&
            NetworkUtil.isConnected()) {
         if (cache.isDownloaded(uri)) {
            String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
               if (new File(filePath).exists()) {
                  (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                     @Override
                     public final void onComplete(boolean success) {
                        if (success) {
                           cache.setDownloaded(uri, false);
                           cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                           broadcastDeleted(uri, filePath);
                        } else {
                           broadcastErrorMessage(uri,
                                 getString(R.string.unable_to_delete_file, filePath)
                           );
                        }
                     }
                  })).execute(filePath);

               } else {
                  // The file is already gone, so the record is reset right away and no DELETED
                  // broadcast is sent.
                  cache.setDownloaded(uri, false);
                  cache.setStatus(uri, CacheItem.CacheItemStatus.READY);
               }
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Returns CacheItem.empty() when no map is current; the getters below fall back to false or an
    * empty string in the same case.
    */
   public final CacheItem getCacheItem(String uri) {
      if (cache != null) {
         return cache.getItem(uri);
      }
      return CacheItem.empty();
   }

   public final boolean isInCache(String uri) {
      if (cache != null) {
         return cache.contains(uri);
      }
      return false;
   }

   public final boolean isDownloaded(String uri) {
      if (cache != null) {
         return cache.isDownloaded(uri);
      }
      return false;
   }

   public final String getFilePath(String uri) {
      if (cache != null) {
         return cache.getFilePath(uri);
      }
      return "";
   }

   public final String getFileName(String uri) {
      if (cache != null) {
         return cache.getFileName(uri);
      }
      return "";
   }

   /**
    * Sent once a loaded cache file has been adopted as current or merged into it.
    */
   final void broadcastLoaded(String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Shared by the loader and saver receivers, which both report a cancelled operation by file
    * name.
    */
   final void broadcastCancelled(String fileName) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.CANCELLED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME", fileName);
      localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Prepares the notification channel, the current map's status listener and the four local
    * receivers; each receiver is registered once here and removed again in onDestroy.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Notification channels exist only from Android O onward; the channel id matches the one
      // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen, and
      // shows no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
               this.getString(R.string.audio_manager_notification_channel),
               NotificationManager.IMPORTANCE_LOW);
         notificationChannel.setLockscreenVisibility(
               Notification.VISIBILITY_SECRET);
         notificationChannel.setShowBadge(false);
         notificationChannel.enableLights(false);
         notificationChannel.enableVibration(false);
         notificationManager.createNotificationChannel(notificationChannel);
      }

      // Replaces the map when it is null or the shared AudioCacheMap.EMPTY instance, so the
      // listener assignment below never lands on that shared placeholder.
      if (cache == null || cache == AudioCacheMap.EMPTY) {
         cache = new AudioCacheMap(maxSize, deleteListener);
      }

      // From here on, every status change counts as an unsaved change and is broadcast.
      cache.statusListener = cacheStatusListener;

      // Downloader, saver, loader and updater broadcasts each go to their own receiver, filtered
      // by action and by the default category that all of them add.
      IntentFilter filter;
      if (downloaderReceiver == null) {
         filter = new IntentFilter("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null) localBroadcastManager
               .registerReceiver(downloaderReceiver, filter);
      }

      if (saverReceiver == null) {
         filter = new IntentFilter("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with an empty name, so no saver broadcast matches until a save is started.
            savingFileName = "";
         }

      }

      if (loaderReceiver == null) {
         filter = new IntentFilter("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starts with an empty name, so no loader failure or cancel is reported until
            // startLoader runs.
            loadingFileName = "";
         }

      }

      if (updaterReceiver == null) {
         filter = new IntentFilter("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) localBroadcastManager
               .registerReceiver(updaterReceiver, filter);
      }

   }

   /**
    * Receivers are removed before saveIfChanged, so the outcome of that save is not handled by
    * this instance.
    */
   @Override
   public void onDestroy() {
      if (downloaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         localBroadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFileName = "";
      }
      if (loaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
      }
      if (updaterReceiver != null) {
         localBroadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      saveIfChanged();
      // The map can stay in the static registry after the service is gone, so its listeners are
      // detached to stop it calling back into this instance.
      if (cache != null) {
         cache.statusListener = null;
         cache.deleteListener = null;
      }

      // From here on, the public methods fall back to their empty results.
      cache = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the service
    * running. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is missing or
    * empty, and SAVE_CACHE with ONLY_IF_CHANGED saves only while there are unsaved changes.
    * START_NOT_STICKY keeps the system from recreating the service after a kill unless start
    * requests are pending.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if (action.equals("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.action.START")) {
      } else if (action.equals("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.action.SAVE_CACHE")) {
         String fileName =
               intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
         if ((fileName == null || fileName.length() == 0) &&
               currentFileName != null && currentFileName.length() > 0) {
            fileName = currentFileName;
         }

         boolean onlyIfChanged =
               intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ONLY_IF_CHANGED", false);
         if (!onlyIfChanged || hasUnsavedChanges()) {
            this.saveCurrent(fileName);
         }
      } else if (action.equals("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.action.LOAD_CACHE")) {
         String fileName =
               intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
         if ((fileName == null || fileName.length() == 0) &&
               currentFileName != null && currentFileName.length() > 0) {
            fileName = currentFileName;
         }

         this.startLoader(fileName);
      } else if (action.equals("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.action.SET_ITEM")) {
      } else if (action.equals("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.action.DOWNLOAD")) {
         // Extras map one to one onto startDownload's arguments; a missing OVERWRITE or AUTOPLAY
         // counts as false.
         this.startDownload(intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI"),
               intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.OVERWRITE", false),
               intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY", false),
               intent.getParcelableExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY_INTENT"));
      } else if (action.equals("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.action.DELETE")) {
         // The result is not used here; the outcome reaches listeners through DELETED or ERROR
         // broadcasts.
         this.deleteCached(intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI"));
      }

      return Service.START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Returning true makes the system call onRebind, rather than onBind, when clients bind again
    * later.
    */
   @Override
   public boolean onUnbind(Intent intent) {
      return true;
   }

   /**
    * Built once and reused. Callers set the content text and progress on this shared builder
    * before each build, so every notification reflects the latest values.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(
               this.getApplicationContext(), "audio_cache")
               .setContentTitle(getString(R.string.status_downloading))
               .setCategory(NotificationCompat.CATEGORY_SERVICE)
               .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
               .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }
      return notificationBuilder;
   }

   /**
    * Saves the current map under fileName, whatever name the map was registered under before;
    * startSaver then registers it under that name.
    */
   private void saveCurrent(String fileName) {
      startSaver(fileName, cache);
   }

   /**
    * ArraySet ignores duplicates, so re-adding an already pending uri from a DOWNLOADING broadcast
    * changes nothing.
    */
   private void addPendingDownload(String uri) {
      if (pendingDownloads == null) {
         pendingDownloads = new ArraySet<>();
      }
      pendingDownloads.add(uri);
   }

   /**
    * A downloader result is applied only when it was made for the current cache file or its URI is
    * in the current map. A cancel or error still releases a pending download's slot.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      /**
       * currentFileCache is true when the job was tagged with the current cache file. Results for
       * other files are still applied to the current map when their uri is in it.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String cacheFileName;
         boolean currentFileCache;
         String action = intent.getAction();
         cacheFileName =
               intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUDIO_CACHE_FILENAME");
         currentFileCache =
               cacheFileName != null && cacheFileName.equals(currentFileName);
         String uri;
         String filePath;
         boolean autoplay;
         PendingIntent autoplayIntent;
         String fileName;
         long totalBytes;
         long progressBytes;
         Notification notification;
         String error;
         // The DOWNLOADING status and the AudioCache DOWNLOADING broadcast are only for jobs that
         // concern the current map; the broadcast repeats the uri and target path for listeners.
         if ("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0 &&
                  (currentFileCache || cache.contains(uri))) {
               filePath = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH");
               cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
               addPendingDownload(uri);
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.DOWNLOADING");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI", uri);
               broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH", filePath);
               localBroadcastManager.sendBroadcast(broadcastIntent);
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
               if (currentFileCache || cache.contains(uri)) {
                  filePath = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH");
                  cache.setDownloaded(uri, true);
                  cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                  // Autoplay fires only after the item is recorded as downloaded; a cancelled
                  // PendingIntent is silently skipped.
                  autoplay = intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY", false);
                  if (autoplay) {
                     autoplayIntent = intent.getParcelableExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                     }
                  }

                  // Computed before the removal below, which would otherwise make
                  // isPendingDownload false. A job for the current file releases its slot even if
                  // it is no longer in the set.
                  boolean removeFromPending = currentFileCache || isPendingDownload(uri);
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(uri);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }

                  broadcastDownloaded(uri, filePath);
                  // Releasing the slot here means the updater's later SAVED for the same uri finds
                  // it no longer pending and does not count it down again.
                  if (removeFromPending) {
                     activeDownloadCount--;
                     if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                     }
                  }
               }
               // A download made for another cache file is recorded in that file by AudioCacheUpdater
               if (!currentFileCache) {
                  // For example, take a job tagged "old" while "new" is current. If its uri is in
                  // the current map, the block above records it, fires autoplay, removes it from
                  // pending and counts down, and the updater later gets ANNOUNCED true and sends
                  // nothing more. If the uri is not in the current map, nothing above runs, and
                  // the updater's SAVED does all of that.
                  String downloadedFileName =
                        intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUDIO_CACHE_FILENAME");
                  filePath = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH");
                  if (downloadedFileName != null && !downloadedFileName.isEmpty() &&
                        uri != null && !uri.isEmpty() && filePath != null &&
                        !filePath.isEmpty()) {
                     Intent updateIntent = new Intent("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                             getApplicationContext(), AudioCacheUpdater.class);
                     // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, into
                     // the update request before the specific keys below are set.
                     if (intent != null)
                        updateIntent.putExtras(intent.getExtras());
                     // A URI that the current map holds has had its autoplay and DOWNLOADED above
                     updateIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ANNOUNCED", cache.contains(uri));
                     updateIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUDIO_CACHE_FILENAME",
                           downloadedFileName);
                     updateIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.KEY", uri);
                     updateIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.PATH", filePath);
                     // Started through ContextCompat, which uses startForegroundService on Android
                     // O and later.
                     ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                  }
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
            uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
               // Only the notification changes here; the item's stored progress is not touched.
               if (currentFileCache || cache.contains(uri)) {
                  progressBytes = intent.getLongExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.PROGRESS_BYTES", 0L);
                  totalBytes = intent.getLongExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TOTAL_BYTES", 0L);
                  filePath = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.TO_PATH");
                  fileName = "";
                  if (filePath != null) {
                     // 47 and 92 are the char codes of '/' and '\'. The name is the text after the
                     // last '/', or after the last '\' when there is no '/', or else the whole
                     // path; for example, /music/a.mp3 gives a.mp3.
                     int index = filePath.lastIndexOf(47);
                     if (index < 0) {
                        index = filePath.lastIndexOf(92);
                     }

                     fileName = index < 0 ? filePath :
                           filePath.substring(index + 1);
                  }

                  // The byte counts are cast to int for the progress bar; with no TOTAL_BYTES or
                  // PROGRESS_BYTES extra, each defaults to 0.
                  notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                  // Reusing the foreground notification id updates the single download
                  // notification in place.
                  notificationManager.notify(R.id.audio_download_notification, notification);
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
               if (currentFileCache || cache.contains(uri)) {
                  cache.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
               }
               // Only downloads for the current file or ones known to be pending release a
               // foreground slot, whether or not the current map holds the URI.
               if (currentFileCache || isPendingDownload(uri)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(uri);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }

                  activeDownloadCount--;
                  if (activeDownloadCount <= 0) {
                     activeDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
               if (currentFileCache || cache.contains(uri)) {
                  // Sets ERROR, then sends an AudioCache ERROR with the downloader's message and
                  // the uri when there is a message, or the generic error without either.
                  cache.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                  error = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ERROR_MESSAGE");
                  if (error != null && error.length() > 0) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.ERROR");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ERROR_MESSAGE", error);
                     broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILE", uri);
                     localBroadcastManager.sendBroadcast(broadcastIntent);
                  } else {
                     broadcastError();
                  }
               }

               // Same release rule as for CANCELLED: the foreground slot is freed even when the
               // error was not applied to the current map.
               if (currentFileCache || isPendingDownload(uri)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(uri);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }

                  activeDownloadCount--;
                  if (activeDownloadCount <= 0) {
                     activeDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

   /**
    * Applies loader outcomes. A plain load is adopted only if its file is still current, while a
    * MERGE_AND_DELETE load started by loadIfNotFound is merged into the current map. Failures are
    * reported only for the load in flight and stay silent for merge loads.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
            if (fileName != null && fileName.length() > 0) {
               boolean mergeAndDelete =
                     intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.MERGE_AND_DELETE", false);
               AudioCacheMap fileCache;
               String filePath;
               if (mergeAndDelete) {
                  // A merge load of the current file itself is ignored, and so is one whose loaded
                  // map cannot be found by name.
                  if (!fileName.equals(currentFileName)) {
                     fileCache = AudioCacheService.findCache(fileName);
                     if (fileCache != null) {
                        fileCache.deleteListener = deleteListener;
                        fileCache.statusListener = cacheStatusListener;
                        if (fileCache != cache && cache != null) {
                           fileCache.merge(cache);
                        }

                        // The loaded map, with merge already called on it, becomes current and is
                        // registered under the current file's name, so later saves and switches
                        // use it.
                        cache = fileCache;
                        registerCache(currentFileName, cache);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory; the delete result is ignored.
                        File cacheFile = getFileStreamPath(fileName);
                        filePath = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()) {
                           (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                              @Override
                              public final void onComplete(boolean success) {
                              }
                           })).execute(filePath);
                        }

                        // The merged file is marked not found and dropped from the registry, so
                        // loadIfNotFound will not merge it a second time.
                        markNotFound(AudioCacheService.this, fileName);
                        if (cacheRegistry != null) {
                           cacheRegistry.remove(fileName);
                        }

                        // Counted as a change, so the merged contents are written by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        return;
                     }
                  }
               } else if (fileName.equals(currentFileName)) {
                  // switchCurrentFile finds the map registered for this file and, when it differs
                  // from the current map, calls merge on it with the current map before adopting
                  // it.
                  switchCurrentFile(fileName, true);
                  if (fileName.equals(queuedFileName)) {
                     queuedFileName = "";
                  }

                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(fileName);
                  loadingFileName = "";
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
            // Only the load in flight is reported as cancelled; merge loads never set
            // loadingFileName.
            if (fileName != null && fileName.equals(loadingFileName)) {
               broadcastCancelled(fileName);
               loadingFileName = "";
            }

         } else {
            String fileName;
            if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
               fileName = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
               // A merge load whose file is missing is remembered so it is not retried; a plain
               // load reports a generic error instead.
               if (intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.MERGE_AND_DELETE", false)) {
                  markNotFound(AudioCacheService.this, fileName);
               } else if (fileName != null && fileName.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
               }

            } else if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
               fileName = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
               // Errors from merge loads are not reported.
               if (!intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.MERGE_AND_DELETE", false) &&
                     fileName != null && fileName.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
               }

            }
         }
      }
   }

   /**
    * Applies saver outcomes for the save in flight, matched by file name. Every outcome clears
    * savingFileName and then starts any queued load, so the waiting load runs after the save. A
    * success is broadcast as AudioCache SAVED, a cancel as CANCELLED, and a failure as the generic
    * error.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName =
                  intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               // Only a successful save advances lastSaveTime, to when it started. Cancelled or
               // failed saves leave the changes counted as unsaved.
               lastSaveTime = savingStartTime;
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.sampleapps.lagupeterpan.lengkapoffline.AudioCache.broadcast.SAVED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME", fileName);
               localBroadcastManager.sendBroadcast(broadcastIntent);
               savingFileName = "";
               if (queuedFileName != null && queuedFileName.length() > 0) {
                  startLoader(queuedFileName);
                  queuedFileName = "";
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastCancelled(fileName);
               savingFileName = "";
               if (queuedFileName != null && queuedFileName.length() > 0) {
                  startLoader(queuedFileName);
                  queuedFileName = "";
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.FILENAME");
            if (fileName != null && fileName.equals(savingFileName)) {
               broadcastError();
               savingFileName = "";
               if (queuedFileName != null && queuedFileName.length() > 0) {
                  startLoader(queuedFileName);
                  queuedFileName = "";
               }
            }

         }
      }
   }

   /**
    * Handles updates to a cache file that was not current when its download finished. SAVED
    * broadcasts DOWNLOADED unless the downloader receiver has (ANNOUNCED), but the foreground count
    * changes only for URIs still pending.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.KEY");
            if (uri != null && uri.length() > 0) {
               String filePath = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.PATH");
               boolean autoplay =
                     intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY", false);
               boolean announced =
                     intent.getBooleanExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.ANNOUNCED", false);
               PendingIntent autoplayIntent;
               // Autoplay fires here for downloads recorded in another cache file, because the
               // downloader receiver skips autoplay when the URI is neither in the current map nor
               // for the current file. When it was in the current map, autoplay has fired there.
               if (autoplay && !announced) {
                  autoplayIntent =
                        intent.getParcelableExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException ignored) {
                     }
                  }
               }

               // Counts down only while the uri is still pending. When the downloader receiver
               // already handled the uri in the current map, it removed it from the set, so
               // nothing is released twice. A pending uri gets DOWNLOADED here whatever ANNOUNCED
               // says.
               boolean removeFromPending = isPendingDownload(uri);
               if (removeFromPending) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(uri);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }

                  broadcastDownloaded(uri, filePath);
                  activeDownloadCount--;
                  if (activeDownloadCount <= 0) {
                     activeDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true);
                  }
               } else if (!announced) {
                  broadcastDownloaded(uri, filePath);
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.KEY");
            // A cancelled update only releases the foreground slot of a still pending uri; no
            // status changes and nothing is broadcast.
            if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(uri);
                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               activeDownloadCount--;
               if (activeDownloadCount <= 0) {
                  activeDownloadCount = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

         } else if ("com.sampleapps.lagupeterpan.lengkapoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.sampleapps.lagupeterpan.lengkapoffline.extra.KEY");
            // Handled like a cancelled update: only a still pending uri releases its slot,
            // silently.
            if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(uri);
                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }

               activeDownloadCount--;
               if (activeDownloadCount <= 0) {
                  activeDownloadCount = 0;
                  saveIfChanged();
                  stopForeground(true);
               }
            }

         }
      }
   }
}
