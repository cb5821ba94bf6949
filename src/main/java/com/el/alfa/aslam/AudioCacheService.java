/*
 * Keeps a map from remote audio URIs to local cache items and drives the work around it. Downloads
 * go to the FileDownloader service; saving, loading and merging the map go to the AudioCacheSaver
 * and AudioCacheLoader services; updates to a map other than the active one go to
 * AudioCacheUpdater. Each of those reports back through local broadcasts, and four inner receivers
 * registered in onCreate turn those reports into item status changes and into AudioCache
 * broadcasts for the app. The receivers share several pieces of state: the active cache and its
 * name, the pendingDownloads set, the activeDownloads counter that holds the service in the
 * foreground, the savingFile and loadingFile names that block duplicate saves and loads, and
 * change and save timestamps that decide whether a save is needed. onCreate must run before any
 * request, and onDestroy unregisters the receivers and saves unsaved changes.
 */
package com.el.alfa.aslam;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Default cache size.
     */
    static int defaultCacheSize() {
        // Used as the size argument for every AudioCacheMap this service creates: in the field
        // initializer, in onCreate and in switchCache.
        return 1024;
    }

    ////////////////////////////////////////////////
    //
    // Public API
    //
    ////////////////////////////////////////////////

    /** Try to download a file if not in cache.
     * @param fromUri address of the file to download.
     * @return True if the file is present in cache or will be downloaded, or pending.
     */
    public final boolean downloadFile(String fromUri) {
        // Calls startDownload with overwrite off, autoplay off and no completion intent, so an
        // existing local file ends the request with ALREADY_IN_CACHE and no download is started.
        return startDownload(fromUri, false, false, null);
    }

    /** Cancel a queued or running download.
     * @param fromUri address of the item to cancel.
     */
    public final void cancelDownload(String fromUri) {
        // There is nothing to cancel when the service has no cache (after onDestroy) or the URI is
        // null or empty.
        if (null == cache || null == fromUri || (fromUri.length() <= 0)) {
            return ;
        }
        CacheItem.Status st = cache.getStatus(fromUri);
        // Only a queued or downloading item can have a downloader job, so any other status returns
        // without sending anything.
        if (st != CacheItem.Status.QUEUED && st != CacheItem.Status.DOWNLOADING) {
            return ;
        }
        // The cancel goes to FileDownloader as a service command and does not change the status
        // here. The item becomes CANCELLED, and its pending and foreground bookkeeping is
        // released, only when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
        // The cache filename extra lets that receiver tell whether the reply belongs to the active
        // cache.
        Intent intent = new Intent("com.el.alfa.aslam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.el.alfa.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.el.alfa.aslam.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        startService(intent);
    }

    /** Delete local copy of a file from cache.
     * @param fromUri address of the file to delete.
     * @return True if the item is cached (its local file is deleted if present).
     */
    public final boolean deleteFile(String fromUri) {
        // A missing cache, or a null or empty URI, returns false with no broadcast.
        if (null == cache || null == fromUri || (fromUri.length() <= 0)) {
            return false;
        }
        boolean result = false;
        // The result depends only on the cached flag, not on the file deletion. That deletion
        // finishes later, and its outcome is reported through DELETED or ERROR broadcasts.
        if (cache.isCached(fromUri)) {
            result = true;
            String toFile = cache.getPath(fromUri);
            // With an empty stored path the cached flag is left as it is, but the method still
            // returns true.
            if (toFile != null && toFile.length() > 0) {
                File file = new File(toFile);
                if (file.exists()) {
                    // Deletion runs in a FileDeleteTask. The callback clears the cached flag and
                    // resets the item to READY only on success. On failure the item stays cached
                    // and an ERROR broadcast carries the localized message with the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success)
                        {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toFile);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFile));
                            }
                        }
                    });
                    task.execute(toFile);
                } else {
                    // When the file is already gone, the flag is cleared and the status set right
                    // away, with no DELETED broadcast.
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        }
        return result;
    }

    /** Get details about an item in cache.
     * @param fromUri address of the file to check.
     * @return CacheItem instance, or an empty item if there is no cache.
     */
    public final CacheItem getItem(String fromUri) {
        // cache is null only after onDestroy; callers then get CacheItem.empty() instead of null.
        if (null != cache) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /** Check whether an item is tracked by the cache.
     * @param fromUri address of the file to check.
     * @return True if the cache tracks the item.
     */
    public final boolean isTracked(String fromUri) {
        // Same pattern as getItem: a null cache gives false instead of throwing.
        if (null != cache) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    /** Check whether a file is in cache or not.
     * @param fromUri address of the file to check.
     * @return True if file is saved in local cache.
     */
    public final boolean isCached(String fromUri) {
        if (null != cache) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /** Get local cached path of an item.
     * @param fromUri address of the file to check.
     * @return The full local path of the file, or empty if there is no cache.
     */
    public final String getItemPath(String fromUri) {
        // Returns "" rather than null when there is no cache, so callers can test length.
        if (null != cache) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /** Get local temp path of an item.
     * @param fromUri address of the file to check.
     * @return The temp path of the file, or empty if there is no cache.
     */
    public final String getItemTempPath(String fromUri) {
        if (null != cache) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    /** Set the status of an item.
     * @param fromUri address of the file to set the status of.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        // With no cache the call does nothing.
        if (null != cache) {
            cache.setStatus(fromUri, status);
        }
    }

    /** Set pinned status of an item.
     * @param fromUri address of the file to set pinned or not.
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (null != cache) {
            // Pinning is stored through the same setCached flag that a finished download sets, so
            // unpinning marks the item as not cached.
            cache.setCached(fromUri, pinned);
        }
    }

    /** Set progress for a download item.
     * @param fromUri address of the file to set progress of.
     */
    public final void setItemProgress(String fromUri, int percent) {
        // Progress and status updates are passed straight to the map and do nothing after
        // onDestroy.
        if (null != cache) {
            cache.setProgress(fromUri, percent);
        }
    }

    /** Set progress and status for a download item.
     * @param fromUri address of the file to set progress and status.
     */
    public final void setItemProgressStatus(String fromUri, int percent, CacheItem.Status status) {
        if (null != cache) {
            cache.setProgressStatus(fromUri, percent, status);
        }
    }

    /** Get cache items folder */
    public final String getCacheDirectory() {
        // Returns "" after onDestroy.
        return (null != cache ? cache.getDirectory() : "");
    }

    /**
     * Download a file unless it is already pending or cached.
     * Broadcasts ALREADY_IN_CACHE if a local copy exists, otherwise starts the FileDownloader.
     *
     * @param fromUri      Server file address
     * @param overwrite    Whether to ignore an existing local copy
     * @param autoplay     Passed to the downloader as AUTOPLAY
     * @param autoplaySend Optional intent, sent after download when autoplay is set
     * @return             True if pending, already cached or started, or False otherwise.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplaySend) {
        // Do nothing if already in queue
        if (isPending(fromUri)) {
            // isPending returns false for a null URI, so null still reaches the guard below. A URI
            // already in pendingDownloads returns true here without raising activeDownloads a
            // second time.
            return true;
        }

        // Without a cache or a usable URI the request fails before any status change.
        if (null == cache || null == fromUri || (fromUri.length() <= 0)) {
            return false;
        }

        // Check if local copy exists if necessary
        if (!overwrite && cache.isCached(fromUri)) {
            // Only a cached item whose file still exists ends here. A cached flag with a missing
            // file falls through to a new download. Example: item marked cached, file deleted by
            // hand → status QUEUED and a fresh download.
            String toFile = cache.getPath(fromUri);
            File file = new File(toFile);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toFile);
                return true;
            }
        }

        // Download file if can
        if (!NetworkUtils.isConnected()) {
            // Offline requests return false and leave the item's status untouched.
            return false;
        }
        {
            // QUEUED is set before the downloader starts, so cancelDownload accepts the item at
            // once.
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);
            File to_dir = new File(cache.getDirectory());
            // mkdirs returns false if the folder already exists; the result is not needed because
            // only the folder's presence matters.
            to_dir.mkdirs();  // ensure dir. for downloads exists
            // A new local path is created and stored, then read back through getPath for TO_PATH,
            // so the downloader writes where the map expects the file.
            String xfer_path = cache.createPath(fromUri);
            cache.setPath(fromUri, xfer_path);

            // The downloader echoes these extras in its broadcasts. AUDIO_CACHE_FILENAME is what
            // FileDownloaderReceiver compares with currentCacheName to decide whether the reply is
            // for the active cache.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.el.alfa.aslam.extra.FROM_URI", fromUri);
            intent.putExtra("com.el.alfa.aslam.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.el.alfa.aslam.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.el.alfa.aslam.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME", currentCacheName);

            // Ensure Loaded/Saved notifications aren't confused
            intent.putExtra("com.el.alfa.aslam.extra.TIMESTAMP", System.currentTimeMillis());

            // The PendingIntent comes back in the DOWNLOADED extras and is sent there when
            // AUTOPLAY is true.
            if (null != autoplaySend) {
                intent.putExtra("com.el.alfa.aslam.extra.AUTOPLAY_INTENT", autoplaySend);
            }

            // Always download without overwriting
            intent.putExtra("com.el.alfa.aslam.extra.OVERWRITE", false);

            // Reject HTML error pages
            ArrayList<String> badContentTypes = new ArrayList<String>();
            badContentTypes.add("text/html");
            // The list holds one MIME type.
            intent.putStringArrayListExtra("com.el.alfa.aslam.extra.UNACCEPTABLE_MIME_TYPES", badContentTypes);

            // The downloader starts first; the notification below starts with empty text, and
            // PROGRESS broadcasts fill in the file name and the bar later.
            startService(intent);

            // Start foreground and show notification for active downloads
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // These two calls pair with the decrements in the receivers. Example: two downloads
            // raise the count to 2. The first DOWNLOADED lowers it to 1 and the service stays in
            // the foreground. The second lowers it to 0, saves unsaved changes and leaves the
            // foreground.
            showForegroundNotification(notification);
            addPendingDownload(fromUri);
            return true;
        }
    }


    ////////////////////////////////////////////////
    //
    // Service implementation
    //
    ////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients reach
        // the public API directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast and notification managers are fetched first because the listeners and
        // receivers set up below use broadcastManager.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Oreo (8.0) notification channels must be created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the builder in
            // getNotificationBuilder, or download notifications fail to post on API 26 and later.
            // Low importance, lock-screen secrecy, no badge, lights or vibration keep it quiet.
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already made a map; it is replaced only when missing or when it is
        // the shared AudioCacheMap.EMPTY instance. The map then gets itemListener, so its status
        // changes turn into STATUS_CHANGE broadcasts.
        if ((null == cache) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cache.statusListener = itemListener;

        // Each receiver is created and registered only when its field is null; onDestroy
        // unregisters it and sets the field back to null. The downloader receiver takes the five
        // FileDownloader result actions.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.el.alfa.aslam.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.el.alfa.aslam.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.el.alfa.aslam.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.el.alfa.aslam.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.el.alfa.aslam.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.el.alfa.aslam.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.el.alfa.aslam.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.el.alfa.aslam.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter2);
                // An empty savingFile means no save is in flight, which lets saveCache accept its
                // first request.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.el.alfa.aslam.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.el.alfa.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.el.alfa.aslam.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.el.alfa.aslam.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter3);
                // The same reset for loads: an empty loadingFile lets loadCache start any name.
                loadingFile = "";
            }
        }

        // The updater receiver hears how AudioCacheUpdater ends a forwarded download update:
        // saved, cancelled or failed.
        if (updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.el.alfa.aslam.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.el.alfa.aslam.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.el.alfa.aslam.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the framework call onRebind, not onBind, when clients bind again.
        return true;   // notifies onRebind
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps the worker services' later broadcasts from reaching this
        // destroyed instance. The saving and loading names are reset with their receivers.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        // Avoid losing changes
        saveIfChanged();

        if (null != cache) {
            // The map can outlive the service in cacheMaps, so its listeners are cut to stop
            // callbacks into a destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch by action. START and SET_ITEM only make sure the service is running; the other
        // actions map to save, load, download and delete.
        final String action = intent.getAction();
        if (action.equals("com.el.alfa.aslam.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.el.alfa.aslam.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
            if ((null == cacheFileName) || (cacheFileName.length() == 0)) {
                // A missing FILENAME falls back to the active cache name, or to null when there is
                // none. saveCache ignores null, so in that case no save happens.
                cacheFileName = (null != currentCacheName && currentCacheName.length() > 0 ? currentCacheName : null);
            }
            // Save if has changes
            if (!intent.getBooleanExtra("com.el.alfa.aslam.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCurrentCache(cacheFileName);
            }
        }
        else if (action.equals("com.el.alfa.aslam.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
            if ((null == cacheFileName) || (cacheFileName.length() == 0)) {
                cacheFileName = (null != currentCacheName && currentCacheName.length() > 0 ? currentCacheName : null);
            }
            // loadCache ignores null or empty names and a name whose load is already in flight.
            loadCache(cacheFileName);
        }
        else if (action.equals("com.el.alfa.aslam.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.el.alfa.aslam.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.el.alfa.aslam.extra.OVERWRITE", false);
            final String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.el.alfa.aslam.extra.AUTOPLAY", false);

            // Optional intent object to send on completion
            PendingIntent autoplaySend = intent.getParcelableExtra("com.el.alfa.aslam.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplaySend);
        }
        else if (action.equals("com.el.alfa.aslam.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted until
        // something explicitly starts or binds it again.
        return START_NOT_STICKY;
    }

    // Notification management
    private void showForegroundNotification(Notification notification) {
        // Every download that startDownload starts raises this counter. It drops only in the
        // DOWNLOADED, CANCELLED and ERROR handlers and the updater handlers, and only when they
        // count the URI as handled.
        activeDownloads++;
        // Each call passes the same notification id, so one foreground notification exists and a
        // later download replaces it.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is made once and reused. The PROGRESS handler changes its text and bar, and
        // startDownload resets the text to empty for each new download.
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Named cache maps, kept in memory.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attach a cache name to an actual AudioCache instance, or detach it if map is null.
     *
     * @param cacheName Cache name
     * @param map       Map instance
     */
    public static void registerCache(String cacheName, AudioCacheMap map) {
        // Empty cache name is ignored
        if ((null == cacheName) || (cacheName.length() <= 0)) {
            return ;
        }

        // Created lazily as a ConcurrentHashMap. A null map argument removes the name, which is
        // how a cache is detached.
        if (null == cacheMaps) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (null != cacheMaps) {
            if (null != map) {
                cacheMaps.put(cacheName, map);
            } else {
                cacheMaps.remove(cacheName);
            }
        }
    }

    /**
     * Get a cache instance by name
     *
     * @param cacheName Cache name, or null if not set
     * @return Map instance, or null if none
     */
    public static AudioCacheMap getCache(String cacheName) {
        // Returns null for an empty name, before any registration, or for a name never registered.
        if ((null == cacheName) || (cacheName.length() <= 0) || (null == cacheMaps)) {
            return null;
        }
        return cacheMaps.get(cacheName);
    }

    // Mark a not-found cache in Shared Preferences, for remembering between runs.
    private static void markNotFound(Context context, String filename) {
        // Stores the flag "notfound_" plus the file name in the service's private preferences;
        // apply writes it in the background. mergeAndDeleteCache reads the same key and skips such
        // files, and nothing in this class clears it.
        if ((null == filename) || (filename.length() <= 0)) {
            return ;
        }
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Start saving a cache map.
     * Do not save to the same filename more then once at a time.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        // One save per file name can be in flight. Example: while "a" is saving, another save of
        // "a" is ignored. A save of "b" replaces savingFile with "b", so a later SAVED reply for
        // "a" no longer matches in AudioCacheSaverReceiver. The receiver clears savingFile on
        // SAVED, CANCELLED or ERROR.
        if ((null != filename) && (filename.length() > 0) && (null != map) && !(filename.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so it is in
            // cacheMaps when the saver service runs.
            registerCache(filename, map);
            intent.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
            savingFile = filename;
            // startForegroundService is used so the start is allowed while the app is in the
            // background on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCurrentCache(String filename) {
        // Saves the active map under the given name.
        saveCache(filename, cache);
    }

    private void switchCache(String filename, boolean importOld) {
        // When no map is registered under the name, a new empty map becomes active, is registered,
        // and a load from file starts. The file's contents arrive later through LOADED, whose
        // handler calls switchCache again and finds the registered map. importOld only takes
        // effect when a map is already registered under the name.
        final AudioCacheMap aMap = getCache(filename);
        if (null == aMap) {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            cache.statusListener = this.itemListener;

            // Remember this map, rather then create repeatedly...
            registerCache(filename, cache);

            // Read from file
            loadCache(filename);
        } else {
            // An already-registered map gets this service's listeners, since maps left by earlier
            // instances had theirs cleared in onDestroy.
            aMap.deleteListener = mapListener;
            aMap.statusListener = this.itemListener;

            if (importOld) {
                // Import items to replaced global cache
                if (null != cache && aMap != cache) {
                    aMap.importFrom(cache);
                }
            }

            cache = aMap;
        }
        // The name changes in both branches, so downloader replies tagged with the new name count
        // as current from here on.
        currentCacheName = filename;
    }

    final void loadCache(String filename) {
        if ((null != filename) && (filename.length() > 0)) {
            // A load already running for the same name is not started twice. loadingFile is
            // cleared by the loader receiver on LOADED for the active name, on CANCELLED and on
            // errors.
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);

                // Clear pending cache, if specified
                if ((null != filename) && filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Three cases. The same name as the active cache does nothing. With no active name, the
     * in-memory map is replaced by the named one (switchCache with importOld). With a named active
     * cache, the old map is registered and saved first, then replaced without import. A null cache
     * just switches.
     */
    public final void openCache(String filename) {
        if (filename.length() > 0) {
            if ((cache != null) && !filename.equals(currentCacheName)) {
                if ((null == currentCacheName) || (currentCacheName.length() <= 0)) {
                    // Import memory only
                    switchCache(filename, true);
                } else {
                    // Register old cache to continue saving if not yet done...
                    registerCache(currentCacheName, cache);

                    // Ensure cache is written to disk
                    saveCurrentCache(currentCacheName);

                    // No Import old disk or memory
                    switchCache(filename, false);
                }
            } else if (cache == null) {
                // No current cache, so just load
                switchCache(filename, false);
            }
        }
    }

    public final void mergeAndDeleteCache(String filename) {
        // Files flagged as not found, and the active cache's own file, are skipped. Otherwise the
        // loader is started with MERGE_AND_DELETE, and the merge itself happens when its LOADED
        // broadcast arrives.
        if (filename.length() > 0) {
            boolean not_found = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != sharedPref) {
                    not_found = sharedPref.getBoolean("notfound_" + filename, false);
                }
            }
            if (!not_found && !filename.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
                intent.putExtra("com.el.alfa.aslam.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Uses the active name; with an empty name saveCache ignores the call, so a map that
            // was never opened by name is not written.
            saveCurrentCache(currentCacheName);
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no unsaved changes. lastChangeTime is
        // raised by every item status change, merge and load; lastSaveTime only when a matching
        // SAVED reply arrives.
        return (lastChangeTime > lastSaveTime);
    }

    /* Monitoring individual item status changes and broadcast them to subscribers
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Every status change of an item in a map holding this listener marks the cache as
            // changed, announces the change as STATUS_CHANGE with the status name and URI, and
            // then passes it to listener when one is set.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast StatusChange
            Intent intent = new Intent();
            intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.el.alfa.aslam.extra.STATUS", status.name());
            intent.putExtra("com.el.alfa.aslam.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (null != listener) {
                listener.onStatusChanged(fromUri, status);
            }

        }
    };

    /**
     * Receives the outcome of deletions that AudioCacheMap performs itself, and turns them into
     * the same DELETED or ERROR broadcasts that deleteFile sends.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String id, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(id, path);
            } else {
                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheApi.StatusListener listener = null;

    /* Current cache map and its state.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    private String currentCacheName = "";
    /**
     * Cleared by loadCache and by the saver receiver, which starts a load held here once a save
     * finishes.
     */
    private String pendingLoadName = "";   // for pending load queue
    /**
     * Created lazily, and set back to null by the receivers when the last URI is removed.
     */
    private Set<String> pendingDownloads;  // for disabling repeat downloads
    /**
     * Never lowered below zero by the receivers; reaching zero ends the foreground state.
     */
    private int activeDownloads;  // current downloads

    // Communication ...
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // For saving and loading file suspension...
    private String savingFile;
    private String loadingFile;
    /**
     * Wall-clock times compared by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a reply for the file in savingFile is handled; replies for an earlier, replaced
            // save are dropped. SAVED records the save time, announces it, frees savingFile, and
            // then starts any load held in pendingLoadName.
            if ("com.el.alfa.aslam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();

                    // Send Saved transmission with filename
                    Intent intent2 = new Intent();
                    intent2.setAction("com.el.alfa.aslam.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);

                    savingFile = "";

                    if ((null != pendingLoadName) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";   // already loaded...
                    }
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if ((null != pendingLoadName) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";   // already loaded...
                    }
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
                if ((null != filename) && filename.equals(savingFile)) {
                    // The generic error carries an empty FILE and no message.
                    broadcastError();
                    savingFile = "";

                    if ((null != pendingLoadName) && (pendingLoadName.length() > 0)) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";   // already loaded...
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.el.alfa.aslam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");

                if (null != filename && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("com.el.alfa.aslam.extra.MERGE_AND_DELETE", false);
                    // Merge path: runs only for a name other than the active cache, and only if
                    // the loader registered a map under that name.
                    if (merge_and_delete) {
                        if ((null != filename) && (filename.length() > 0) && !(filename.equals(currentCacheName))) {

                            final AudioCacheMap aMap = getCache(filename);
                            if (null != aMap) {
                                // Import items from a read cache and assign as new active
                                aMap.deleteListener = mapListener;
                                aMap.statusListener = itemListener;

                                // The current items are imported into the loaded map, which then
                                // becomes the active cache.
                                if ((aMap != cache) && (null != cache)) {
                                    aMap.importFrom(cache);
                                }
                                cache = aMap;
                                // Registered under the active name so the next save of that name
                                // writes the merged contents.
                                registerCache(currentCacheName, cache);

                                // Delete the merged cache file from disk...
                                File file = getFileStreamPath(filename);
                                final String file_path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success)
                                        {
                                            // no-op
                                        }
                                    });
                                    // The result of the file deletion is ignored.
                                    task.execute(file_path);
                                }

                                // Remember not-found so doesn't try again when exists...
                                markNotFound(AudioCacheService.this, filename);
                                // The merged file is flagged and its name removed from cacheMaps.
                                // Example: active "main", merge "old" → "old" is deleted on disk,
                                // notfound_old is set, and a later mergeAndDeleteCache("old")
                                // returns without starting the loader.
                                if ((filename.length() > 0) && (null != cacheMaps)) {
                                    cacheMaps.remove(filename);
                                }

                                // The merged map counts as changed, so the next saveIfChanged
                                // writes it under the active name.
                                lastChangeTime = System.currentTimeMillis();

                                // Send Loaded transmission with filename
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only when it is for the active name; LOADED for
                        // any other name is ignored. switchCache then adopts the map registered
                        // under that name and imports the in-memory items if it is a different
                        // object.
                        if (filename.equals(currentCacheName)) {
                            // Import items to global cache
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadName)) {
                                // Pending has now been loaded..
                                pendingLoadName = "";
                            }

                            {
                                lastChangeTime = System.currentTimeMillis();

                                // Send Loaded transmission with filename
                                broadcastLoaded(filename);
                                loadingFile = "";
                            }
                        }
                    }
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
                // Cancellation is reported only for the load in flight, which frees loadingFile.
                if ((null != filename) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.el.alfa.aslam.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged so later merges of that name are
                // skipped. A missing file on a plain load is reported as a generic error.
                if (merge_and_delete) {
                    // Remember not-found so doesn't try again when exists...
                        markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((null != filename) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.el.alfa.aslam.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.el.alfa.aslam.extra.MERGE_AND_DELETE", false);
                // A failed merge is not flagged, so a later mergeAndDeleteCache for the same name
                // tries again.
                if (merge_and_delete) {
                    // No-op
                } else {
                    if ((null != filename) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent;
            // The reply counts as current when it carries the active cache's name. Replies for
            // other caches are still handled when the active map tracks the URI. Example: a
            // download started under "a", then openCache("b"): the reply is not current, but it
            // updates "b" if "b" tracks the URI.
            String filename = intent.getStringExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME");
            if (null != filename && filename.equals(currentCacheName)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            if ("com.el.alfa.aslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Item has been initialized in local cache and will be downloaded
                // Update the Cache instance.
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
                // DOWNLOADING adds the URI to pendingDownloads but leaves activeDownloads as it
                // is; only startDownload raises the count.
                if (null != fromUri && (fromUri.length() > 0) && (isCurrent || cache.isTracked(fromUri))) {
                    String toFile = intent.getStringExtra("com.el.alfa.aslam.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    // Broadcast Downloading
                    Intent intent2 = new Intent();
                    intent2.setAction("com.el.alfa.aslam.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.el.alfa.aslam.extra.FROM_URI", fromUri);
                    intent2.putExtra("com.el.alfa.aslam.extra.TO_PATH", toFile);
                    broadcastManager.sendBroadcast(intent2);
                }
            }

            if ("com.el.alfa.aslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Item has completed download and will be expected locally
                // Update the Cache instance.
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
                if (null != fromUri && (fromUri.length() > 0) && (isCurrent || cache.isTracked(fromUri))) {
                    String toFile = intent.getStringExtra("com.el.alfa.aslam.extra.TO_PATH");
                    // The cached flag is set before the DOWNLOADED status, so code reacting to the
                    // status change already sees the item as cached.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // Execute Autoplay Intent if given...
                    boolean autoplay = intent.getBooleanExtra("com.el.alfa.aslam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A PendingIntent cancelled by its creator throws CanceledException, which
                        // is ignored so the cache bookkeeping below still runs.
                        PendingIntent sendIntent = intent.getParcelableExtra("com.el.alfa.aslam.extra.AUTOPLAY_INTENT");
                        if (null != sendIntent) {
                            try {
                                sendIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore...
                            }
                        }
                    }

                    boolean handled = false;  // was handled locally?
                    // This must be computed before the URI is removed below, because isPending
                    // reads that same set.
                    if (isCurrent || isPending(fromUri)) {
                        handled = true;
                    }

                    // Remove pending request if tracking...
                    {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            // Setting the set to null when empty lets addPendingDownload start a
                            // fresh one later.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Stop foreground service and notification if no more downloads
                    broadcastDownloaded(fromUri, toFile);
                    if (handled) {
                        activeDownloads--;
                        // Clamping to zero keeps extra replies from driving the count negative. At
                        // zero, unsaved changes are saved and stopForeground(true) also removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Update the cache the download was started for
                if (!isCurrent) {
                    // A reply tagged with another cache name is passed to AudioCacheUpdater so
                    // that cache records the file. All original extras are copied, including
                    // AUTOPLAY and AUTOPLAY_INTENT, with the name, KEY and PATH added. Its reply
                    // comes back to AudioCacheUpdaterReceiver.
                    String toFile = intent.getStringExtra("com.el.alfa.aslam.extra.TO_PATH");
                    if (null != filename
                            && !filename.isEmpty()
                            && null != fromUri
                            && !fromUri.isEmpty()
                            && null != toFile
                            && !toFile.isEmpty()
                    ) {
                        Intent intent2 = new Intent("com.el.alfa.aslam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (null != intent) {
                            intent2.putExtras(intent.getExtras());
                        }
                        intent2.putExtra("com.el.alfa.aslam.extra.AUDIO_CACHE_FILENAME", filename);
                        intent2.putExtra("com.el.alfa.aslam.extra.KEY", fromUri);
                        intent2.putExtra("com.el.alfa.aslam.extra.PATH", toFile);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                    }
                }
            }

            else if ("com.el.alfa.aslam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Item has has a download progress message
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
                if (null != fromUri && (fromUri.length() > 0) && (isCurrent || cache.isTracked(fromUri))) {

                    // Extract the download progress from the broadcast message
                    long progress_bytes = intent.getLongExtra("com.el.alfa.aslam.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.el.alfa.aslam.extra.TOTAL_BYTES", 0);

                    // Local name only, for readability
                    String toFile = intent.getStringExtra("com.el.alfa.aslam.extra.TO_PATH");
                    // Only the file name is shown: the text after the last '/' or, failing that,
                    // the last '\\'. Example: "/data/files/song.mp3" → "song.mp3"; a name with no
                    // separator is kept whole.
                    if (null == toFile) {
                        toFile = "";
                    } else {
                        int idx = toFile.lastIndexOf('/');
                        if (idx < 0) idx = toFile.lastIndexOf('\\');
                        if (idx >= 0) toFile = toFile.substring(idx + 1);
                    }

                    // Update notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.el.alfa.aslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Item was cancelled during download, will not be locally available
                // Update the Cache instance.
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
                if (null != fromUri && (fromUri.length() > 0) && (isCurrent || cache.isTracked(fromUri))) {
                    // Cancellation only updates status and bookkeeping; no AudioCache broadcast is
                    // sent besides the status change.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean handled = false;  // was handled locally?
                    if (isCurrent || isPending(fromUri)) {
                        handled = true;
                    }

                    // Remove pending request if tracking...
                    {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Stop foreground service if no more downloads
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.el.alfa.aslam.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error downloading item, will not be locally available
                // Update the Cache instance.
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.FROM_URI");
                if (null != fromUri && (fromUri.length() > 0) && (isCurrent || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A supplied detail message is sent in ERROR_MESSAGE, with the URL in FILE.
                    // Without one, the generic error with an empty FILE is sent.
                    String error_detail = intent.getStringExtra("com.el.alfa.aslam.extra.ERROR_MESSAGE");
                    if (null != error_detail && error_detail.length() > 0) {
                        broadcastErrorMessage(fromUri, error_detail);
                    } else {
                        broadcastError();
                    }

                    boolean handled = false;  // was handled locally?
                    // Same decrement rule as for DOWNLOADED: only a reply for the active cache or
                    // a URI started here lowers the count.
                    if (isCurrent || isPending(fromUri)) {
                        handled = true;
                    }

                    // Remove pending request if tracking...
                    {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Stop foreground service if no more downloads
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.el.alfa.aslam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Item has been saved in another AudioCacheMap.
                // Just broadcast as per regular item handling.
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.KEY");
                // The updater uses KEY and PATH where the downloader uses FROM_URI and TO_PATH.
                if (null != fromUri && (fromUri.length() > 0)) {
                    String toFile = intent.getStringExtra("com.el.alfa.aslam.extra.PATH");

                    // Execute Autoplay Intent if given...
                    boolean autoplay = intent.getBooleanExtra("com.el.alfa.aslam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent sendIntent = intent.getParcelableExtra("com.el.alfa.aslam.extra.AUTOPLAY_INTENT");
                        if (null != sendIntent) {
                            try {
                                sendIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore...
                            }
                        }
                    }

                    boolean handled = false;  // was handled locally?
                    // The updater's replies carry no cache name to compare, so only a URI pending
                    // in this service counts as handled.
                    if (isPending(fromUri)) {
                        handled = true;
                    }

                    // Remove pending request if tracking...
                    {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Stop foreground service and notification if no more downloads
                    broadcastDownloaded(fromUri, toFile);
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update was cancelled
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.KEY");
                // A cancelled or failed update sends nothing to the app; it only releases the
                // pending entry and the foreground count.
                if (null != fromUri && (fromUri.length() > 0)) {
                    boolean handled = false;  // was handled locally?
                    if (isPending(fromUri)) {
                        handled = true;
                    }

                    // Remove pending request if tracking...
                    {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Stop foreground service if no more downloads
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.el.alfa.aslam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error updating item
                String fromUri = intent.getStringExtra("com.el.alfa.aslam.extra.KEY");
                if (null != fromUri && (fromUri.length() > 0)) {
                    boolean handled = false;  // was handled locally?
                    if (isPending(fromUri)) {
                        handled = true;
                    }

                    // Remove pending request if tracking...
                    {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Stop foreground service if no more downloads
                    if (handled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The helpers below all build an intent with the default category and send it through the
     * local broadcast manager.
     */
    final void broadcastLoaded(String filename) {
        // Send Loaded transmission with filename
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Send Cancelled transmission with filename
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell this generic form apart from broadcastErrorMessage by the empty FILE and the
     * missing ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.ERROR_MESSAGE", message);
        // FILE holds the source URI here, so listeners can match the error to an item.
        intent.putExtra("com.el.alfa.aslam.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.el.alfa.aslam.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.DOWNLOADED");  // tag for completed download
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.el.alfa.aslam.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Lets callers of startDownload get the existing path without waiting for a download.
        intent.setAction("com.el.alfa.aslam.AudioCache.broadcast.ALREADY_IN_CACHE");  // tag for matching local cache download requests
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.el.alfa.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.el.alfa.aslam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String uri) {
        // An ArraySet suits the few downloads running at a time; adding a URI already present
        // leaves the set unchanged.
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String fromUri) {
        // Returns false for a null URI or while no download is pending, so callers need no null
        // checks of their own.
        return null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
    }
}
