package com.quaneza.app;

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
 * Service for audio cache management (download, save, load, delete).
 * Keeps cache maps in memory by file name, tracks pending downloads behind a
 * foreground notification, and provides a bound interface for status queries.
 */
public class AudioCacheService extends Service implements CacheService {

    /**
     * The channel created in onCreate; the download notification and the foreground notices of
     * the cache saver and updater post to it.
     */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Capacity passed to every new AudioCacheMap this service creates, including the fresh map
     * made when a cache is opened that is not in memory.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private long lastChangeTime;
    private long lastSaveTime;
    private String savingFileName;
    private String loadingFileName;
    /**
     * Name of a load waiting for a save to finish; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it, and startLoader clears it when it starts that same
     * name directly.
     */
    private String queuedLoadFileName = "";

    /* package */ String currentFileName = "";

    // In-memory cache maps, keyed by cache file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Number of foreground requests not yet released.
    private int activeDownloads;
    /**
     * URIs with a download in flight; null when empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    // -----------------------------------------------------------------------
    // AudioCacheMap.DeleteListener — forwards delete results to the app.
    // -----------------------------------------------------------------------
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onItemDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Also rebuilt in onCreate if null or EMPTY, and replaced by openCache and mergeAndDelete, so
     * other code must not hold on to this reference.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    private CacheService.StatusListener externalStatusListener;

    @Override
    public final void setStatusListener(CacheService.StatusListener listener) {
        externalStatusListener = listener;
    }

    // -----------------------------------------------------------------------
    // StatusListener — forwards item status changes to the app.
    // -----------------------------------------------------------------------
    private CacheService.StatusListener itemStatusListener = new CacheService.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            // Every status change stamps the change time, which hasUnsavedChanges compares with
            // the last successful save, so any item update makes a later ONLY_IF_CHANGED save go
            // ahead.
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.quaneza.app.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.quaneza.app.extra.STATUS", status.name());
            localIntent.putExtra("com.quaneza.app.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(localIntent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Initializes the notification channel, sets up cache map listeners, and registers all
     * broadcast receivers (downloader, saver, loader, updater).
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            // Low importance, secret on the lock screen and no badge, light or vibration keep a
            // long download from alerting the user again on every progress update.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map left as AudioCacheMap.EMPTY would swallow updates, so a real one is made before
        // the listeners are attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

        cacheMap.statusListener = itemStatusListener;

        IntentFilter filter;
        // Each receiver is registered only while its field is null; onDestroy clears the fields,
        // so a later onCreate registers them again without ever registering one twice.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.quaneza.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaneza.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaneza.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaneza.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaneza.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.quaneza.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaneza.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaneza.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Reset together with registration so that no old save name blocks startSaver from
                // starting a save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.quaneza.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaneza.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaneza.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaneza.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.quaneza.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaneza.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaneza.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start, save, load, download and delete intents to their respective handlers.
     * @param intent the intent containing the action and parameters
     * @param flags additional flags about the request
     * @param startId a unique integer identifying this request
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Throws if the intent or its action is null; this happens, for example, when the system
        // restarts the service with a null intent, although START_NOT_STICKY makes that unlikely.
        String action = intent.getAction();
        if (action.equals("com.quaneza.app.AudioCache.action.START"))
        {
            // Starting the service is all that is needed.
        }
        else if (action.equals("com.quaneza.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
            // An empty or missing file name falls back to the current cache name; if both are
            // empty, startSaver does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED the save is skipped unless an item changed after the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quaneza.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.quaneza.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            startLoader(fileName);
        }
        else if (action.equals("com.quaneza.app.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        }
        else if (action.equals("com.quaneza.app.AudioCache.action.DOWNLOAD"))
        {
            String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quaneza.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quaneza.app.extra.AUTOPLAY", false);
            PendingIntent onSuccess = intent.getParcelableExtra("com.quaneza.app.extra.AUTOPLAY_INTENT");
            // Returns at once for a URI already pending, so a second DOWNLOAD intent for it shows
            // no new notification and changes no counter.
            downloadFile(fileName, overwrite, autoplay, onSuccess);
        }
        else if (action.equals("com.quaneza.app.AudioCache.action.DELETE"))
        {
            String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
            deleteItem(fileName);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Puts this service in the foreground and counts the request.
     * @param notification the notification to show while in the foreground
     */
    private void showForegroundNotification(Notification notification) {
        // Counted before startForeground; each release must match one of these calls, or the
        // notification stays up or is removed too early.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current cache map if it changed since the last save.
     * Called when the service is destroyed and when all downloads are released.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            // The save time is recorded only when the saver confirms SAVED.
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Starts the audio cache saver for the current cache map.
     * @param fileName the name of the file with the audio cache data
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts the saver service for the specified cache data.
     * @param fileName the target cache file name
     * @param acm the audio cache map to persist
     */
    private void startSaver(String fileName, AudioCacheMap acm) {
        if (fileName != null && fileName.length() > 0) {
            // A save already running for the same name is not started again; savingFileName is
            // cleared when the saver reports SAVED, CANCELLED or ERROR.
            if (acm != null && !fileName.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The map goes to the saver through the static cacheMaps table, not through the
                // intent, so it must be stored before the saver service starts.
                putCacheMap(fileName, acm);
                saveIntent.putExtra("com.quaneza.app.extra.FILENAME", fileName);
                savingFileName = fileName;
                // The saver is started as a foreground service, which lets it start while the app
                // is in the background on API 26 and above.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Launches an AudioCacheLoader for the specified file, unless it is already loading.
     * @param fileName the name of the file to load
     */
    final void startLoader(String fileName) {
        // Loads of the same name are not stacked; loadingFileName stays set until the loader
        // reports a result for it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.quaneza.app.extra.FILENAME", fileName);

            loadingFileName = fileName;
            startService(loadIntent);

            if (fileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * Stores a cache map in memory under the given file name, or removes it if the map is null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap acm) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // This check is always true after the lazy creation above.
            if (cacheMaps != null) {
                if (acm != null) {
                    cacheMaps.put(fileName, acm);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * @return the in-memory cache map stored under the given file name, or null
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            // Returns null for an empty name, before any map is stored, or when the name is
            // unknown, and callers treat that as "not in memory".
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Makes the cache map of the given file the current one. If it is not in memory, a fresh
     * map is created and a load from disk is started.
     * @param mergeCurrent if true, merges the previous current map into the restored one
     */
    final void openCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap restoredCacheMap = getCacheMap(fileName);
        if (restoredCacheMap == null) {
            // There's no map in memory for this key: start fresh and load it.
            this.cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = itemStatusListener;
            putCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        } else {
            // A map found in memory may come from another instance or may have had its listeners
            // cleared by onDestroy, so this service's listeners are attached again.
            restoredCacheMap.deleteListener = deleteListener;
            restoredCacheMap.statusListener = itemStatusListener;
            // Merging is skipped when the found map is already the current one, so a map is never
            // merged into itself.
            if (mergeCurrent && this.cacheMap != null && restoredCacheMap != this.cacheMap) {
                restoredCacheMap.merge(this.cacheMap);
            }
            this.cacheMap = restoredCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * @return true if the cached map has been modified since the last successful save.
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis, so a change and a save in the same
        // millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds a URI to the pending downloads set.
     * @param fileName the audio file URI
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * @param fileName the audio file URI
     * @return true if the URI has a pending download in progress
     */
    final boolean isPendingDownload(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * Downloads with overwrite=false, no autoplay and no success intent.
     * @param fileName the audio file URI
     * @return true if the file is already cached or the download was accepted
     */
    public final boolean download(String fileName) {
        return downloadFile(fileName, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Queues a download for the specified file.
     * If the file is already cached and present, sends an "already in cache" broadcast instead.
     * @param fileName the audio file URI
     * @param overwrite if true, downloads even if the file is already cached
     * @param autoplay if true, the success intent is sent after the download completes
     * @param onSuccess a pending intent to send on success
     * @return true if the file is already cached or the download was accepted
     */
    public final boolean downloadFile(String fileName, boolean overwrite, boolean autoplay,
                                      PendingIntent onSuccess) {
        // Also true on the early return for a pending URI and for a file already cached, so true
        // does not mean a new download started.
        boolean ok = true;

        // Do not allow new notifications for pending downloads
        if (isPendingDownload(fileName)) {
            return ok;
        }

        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (!overwrite && cacheMap.isCached(fileName)) {
                String to = cacheMap.getItemPath(fileName);
                File file = new File(to);
                // The map may say cached while the file was deleted outside the app; only a file
                // that still exists counts, otherwise the download goes ahead.
                if (file.exists()) { // still there!
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileName, to);
                    return ok;
                }
            }

            if (StorageAvailability.isAvailable()) {
                cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
                File f = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; an existing directory or a failure both fall
                // through to the download.
                f.mkdirs();
                // The local file name is fixed before the intent is built, because TO_PATH
                // below is read back from the map.
                cacheMap.setItemFileName(fileName, cacheMap.createItemFileName(fileName));

                String downloadAcceptHeader = "audio/*";
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.quaneza.app.extra.FROM_URI", fileName);
                intent.putExtra("com.quaneza.app.extra.TO_PATH",
                        cacheMap.getItemPath(fileName));
                intent.putExtra("com.quaneza.app.extra.ACCEPT_HEADER", downloadAcceptHeader);
                intent.putExtra("com.quaneza.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that was current when it started, so the
                // receiver can tell whether a later broadcast belongs to the map in use now.
                intent.putExtra("com.quaneza.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.quaneza.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccess != null) {
                    intent.putExtra("com.quaneza.app.extra.AUTOPLAY_INTENT", onSuccess);
                }
                // Always false, whatever the caller passed; the overwrite flag only decides above
                // whether a cached file is reused.
                intent.putExtra("com.quaneza.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // An HTML answer, such as an error or login page, is refused as the file.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.quaneza.app.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
                Notification notification = builder.build();
                // Shown and counted only for a download that is started, so a downloader
                // broadcast releases every count raised here.
                showForegroundNotification(notification);
                startService(intent);

                // Marked pending only after startService, so only accepted downloads are tracked.
                addPendingDownload(fileName);
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Deletes the cached file of an item and marks the item as no longer cached.
     * @param fileName the audio file URI to delete
     * @return true if the item was cached and storage is available
     */
    public final boolean deleteItem(String fileName) {
        boolean deleted;
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (StorageAvailability.isAvailable()) {
                // The return value means "was cached", not "file removed"; the real removal is
                // reported later by broadcastDeleted or an error broadcast.
                deleted = cacheMap.isCached(fileName);
                if (deleted) {
                    final String path = cacheMap.getItemPath(fileName);
                    if (path != null && path.length() > 0) {
                        // Mark as deleted and broadcast only once the file is really gone
                        File file = new File(path);
                        if (file.exists()) {
                            // Status and kept flag change only in the callback after a successful
                            // delete, so a failed delete leaves the item marked as cached.
                            FileDeleter.DeleteCallback deleteCallback = new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean fileDeleted) {
                                    if (fileDeleted) {
                                        cacheMap.setKept(fileName, false);
                                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };

                            FileDeleter deleter = new FileDeleter(deleteCallback);
                            deleter.execute(path);

                        } else {
                            // The file is already gone, so the item is just marked as not kept,
                            // without a DELETED broadcast.
                            cacheMap.setKept(fileName, false);
                            cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                }
            } else {
                deleted = false;
            }
        } else {
            deleted = false;
        }
        return deleted;
    }

    /**
     * @return the local destination directory for cached audio files.
     */
    public final String getAudioCacheDir() {
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    /**
     * @param fileName the audio file URI
     * @return the CacheItem for the URI, or an empty item if there is no cache map
     */
    public final CacheItem getItem(String fileName) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fileName);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * @param fileName the audio file URI
     * @return true if the cache map has an entry for the URI
     */
    public final boolean isItemDownloaded(String fileName) {
        boolean downloaded;
        if (cacheMap != null) {
            // hasItem means an entry exists, which can also be a queued or failed download, not
            // only a finished file.
            downloaded = cacheMap.hasItem(fileName);
        } else {
            downloaded = false;
        }
        return downloaded;
    }

    /**
     * @param fileName the audio file URI
     * @return true if the audio file URI is marked as cached
     */
    public final boolean isCached(String fileName) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        } else {
            return false;
        }
    }

    /**
     * Sets whether an item's file is kept in the cache.
     * @param fileName the audio file URI
     * @param isKept the new flag
     */
    public final void markItemKept(String fileName, boolean isKept) {
        if (cacheMap != null) {
            cacheMap.setKept(fileName, isKept);
        }
    }

    /**
     * Sets the download progress for an item.
     * @param fileName the audio file URI
     * @param progress the progress value
     */
    public final void setItemProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    public final void setItemState(String fileName, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, state);
        }
    }

    public final void setItemStateWithProgress(String fileName, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fileName, progress, state);
        }
    }

    /**
     * Gets the local filesystem path of a cached audio file.
     * @param fileName the audio file URI
     * @return the local filesystem path, or an empty string if there is no cache map
     */
    public final String getItemPath(String fileName) {
        String path;
        if (cacheMap != null) {
            path = cacheMap.getItemPath(fileName);
        } else {
            path = "";
        }
        return path;
    }

    /**
     * Gets the local file name of a cached audio file.
     * @param fileName the audio file URI
     * @return the local file name, or an empty string if there is no cache map
     */
    public final String getItemFileName(String fileName) {
        String itemFileName;
        if (cacheMap != null) {
            itemFileName = cacheMap.getItemFileName(fileName);
        } else {
            itemFileName = "";
        }
        return itemFileName;
    }

    /**
     * Unregisters all broadcast receivers and saves any pending cache changes.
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

        // Runs after the saver receiver is unregistered, so the SAVED reply is never seen by this
        // instance and lastSaveTime is not updated.
        this.saveCacheIfChanged();

        if (cacheMap != null) {
            // Listeners are cleared because the map can live on in the static cacheMaps table
            // after this service is gone.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * @param intent the intent initiating the bind
     * @return a LocalBinder instance for communication with the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; it holds a reference to this service.
        return new LocalBinder<>(this);
    }

    /**
     * @param intent the intent initiating the unbind
     * @return true, so that later binds are reported through onRebind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.quaneza.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.quaneza.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.quaneza.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.quaneza.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.quaneza.app.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.quaneza.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error that is not tied to a file.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks the error as not tied to any file.
        localIntent.putExtra("com.quaneza.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an error for a specific file.
     * @param fileName the audio file URI the error relates to
     * @param message a human-readable error description
     */
    final void broadcastErrorFor(String fileName, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.quaneza.app.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.quaneza.app.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Records in SharedPreferences that a cache file was not found, using a "notfound_" flag.
     * @param c the context for accessing shared preferences
     * @param fileName the cache file name to mark as not found
     */
    private static void markNotFound(Context c, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = c.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    // Flags are kept per cache name in prefs named after this class; once set,
                    // nothing here clears them.
                    String prefName = "notfound_" + fileName;
                    editor.putBoolean(prefName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merges the current cache map into a stored one, makes that the current map and
     * deletes the stored file.
     * @param fileName identifies the cache map to merge
     * @return false if the name is empty, is the current one, or has no map in memory
     */
    private boolean mergeAndDelete(final String fileName) {
        boolean merged = false;
        // The current cache is never merged into itself and deleted, since that would delete the
        // file in use.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap restoredCacheMap = getCacheMap(fileName);
            if (restoredCacheMap != null) {
                if (restoredCacheMap != null) {
                    restoredCacheMap.deleteListener = deleteListener;
                    restoredCacheMap.statusListener = itemStatusListener;
                    // Uses the same rule as openCache: the previous current map is merged into the
                    // stored one unless they are the same object.
                    if (restoredCacheMap != cacheMap && cacheMap != null) {
                        restoredCacheMap.merge(cacheMap);
                    }
                    cacheMap = restoredCacheMap;
                    // The merged map is stored under the current name, so it takes the place of
                    // the current cache, while the other name is removed below.
                    putCacheMap(currentFileName, cacheMap);
                }

                // Delete the stored cache file
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new CacheFileDeleteCallback(this, path)).execute(path);
                }

                markNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(fileName);
                    }
                }
                merged = true;
            }
        }
        return merged;
    }

    private void removePendingDownload(String fileName) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileName);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void releaseDownloadSlot() {
        activeDownloads--;
        // Clamped at zero so that extra releases, such as a second terminal broadcast for one URI,
        // never make the count negative.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save pending changes once nothing is left in progress
            saveCacheIfChanged();
            // Remove the download notification
            stopForeground(true);
        }
    }

    private void startUpdater(String key, String itemKey, String filePath, Intent fromIntent) {
        if (key != null && !key.isEmpty()
                && itemKey != null && !itemKey.isEmpty()
                && filePath != null && !filePath.isEmpty()) {
            Intent localIntent = new Intent("com.quaneza.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                // Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, so the
                // updater's SAVED reply can carry them back to the updater receiver.
                localIntent.putExtras(fromIntent.getExtras());
            }
            localIntent.putExtra("com.quaneza.app.extra.AUDIO_CACHE_FILENAME", key);
            localIntent.putExtra("com.quaneza.app.extra.KEY", itemKey);
            localIntent.putExtra("com.quaneza.app.extra.PATH", filePath);
            // The updater writes the download into a cache other than the current one, identified
            // by key.
            ContextCompat.startForegroundService(this, localIntent);
        }
    }

    /**
     * Extracts the file name from a path (after the last slash or backslash).
     * @param path the full file path
     * @return the file name component, or an empty string if path is null
     */
    private static String getFileName(String path) {
        String fileName = "";
        if (path != null) {
            // Forward slash is tried first; backslash only when there is no forward slash. For
            // example "a/b\c.mp3" gives "b\c.mp3".
            int sep = path.lastIndexOf('/');
            if (sep < 0) {
                sep = path.lastIndexOf('\\');
            }
            if (sep >= 0) {
                fileName = path.substring(sep + 1);
            } else {
                fileName = path;
            }
        }
        return fileName;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loaded, file-not-found, cancelled, and error broadcasts from the loader.
         * For merge-and-delete loads, merges the map or marks the file as not found.
         * For normal loads of the current file, opens the loaded map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaneza.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.quaneza.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merged-and-deleted load counts as a change, so the merged map is saved
                        // by the next changed-only save.
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merging keeps items that changed in memory while the load was in
                        // progress.
                        AudioCacheService.this.openCache(fileName, true);
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.quaneza.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.quaneza.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                final boolean deleteLoadedCache = intent.getBooleanExtra("com.quaneza.app.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete loads a missing file is expected, so it is only recorded
                // and no error is broadcast; loadingFileName is not cleared here.
                if (deleteLoadedCache) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.quaneza.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                final boolean deleteLoadedCache = intent.getBooleanExtra("com.quaneza.app.extra.MERGE_AND_DELETE", false);
                if (!deleteLoadedCache && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saved, cancelled, and error broadcasts from the cache updater.
     * On success, sends the autoplay intent if set, broadcasts the download,
     * and releases the download slot if the download was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaneza.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.quaneza.app.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    String copiedPath = intent.getStringExtra("com.quaneza.app.extra.PATH");
                    if (intent.getBooleanExtra("com.quaneza.app.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.quaneza.app.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored: the intent is no longer valid
                            }
                        }
                    }
                    // Items not pending here were already released elsewhere, or were never
                    // counted by this instance, so only the broadcast is sent.
                    if (isPendingDownload(itemKey) == false) {
                        broadcastDownloaded(itemKey, copiedPath);
                    }
                    else {
                        removePendingDownload(itemKey);
                        broadcastDownloaded(itemKey, copiedPath);
                        releaseDownloadSlot();
                    }
                }
            } else if ("com.quaneza.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.quaneza.app.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isPendingDownload(itemKey)) {
                        removePendingDownload(itemKey);
                        releaseDownloadSlot();
                    }
                }
            } else if ("com.quaneza.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.quaneza.app.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isPendingDownload(itemKey)) {
                        removePendingDownload(itemKey);
                        releaseDownloadSlot();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaneza.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                // Only the reply for the save this instance started counts; other replies leave
                // lastSaveTime unchanged.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.quaneza.app.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.quaneza.app.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFileName = "";

                    // All three outcomes end the save, so each of them starts the load that was
                    // waiting.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.quaneza.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.quaneza.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoader(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloading, progress, downloaded, cancelled, and error broadcasts from the
     * file downloader. Updates the foreground notification as download progress changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Downloading sets DOWNLOADING status. Progress updates the foreground notification.
         * Downloaded sets DOWNLOADED status and sends the autoplay intent.
         * Cancelled/Error set the matching status and release the download slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.quaneza.app.extra.AUDIO_CACHE_FILENAME");
            // Downloads tagged with another cache still update the current map when it has the
            // item, but slot release and the updater depend on this flag.
            boolean cacheMatchedCurrentPlaylist = (cacheName != null) && (cacheName.equals(currentFileName));

            if ("com.quaneza.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    // Throws if cacheMap is null, which it is after onDestroy, if a broadcast
                    // still arrives.
                    if (cacheMatchedCurrentPlaylist || cacheMap.hasItem(fileName)) {
                        final String path = intent.getStringExtra("com.quaneza.app.extra.TO_PATH");

                        cacheMap.setStatus(fileName, CacheItem.Status.DOWNLOADING);
                        // Re-adding the URI covers downloads started by another instance, so their
                        // terminal broadcast can release the slot.
                        addPendingDownload(fileName);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.quaneza.app.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.quaneza.app.extra.FROM_URI", fileName);
                        localIntent.putExtra("com.quaneza.app.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            // This is a separate if, not an else-if, so it is tested even after DOWNLOADING; since
            // the two actions differ, only one branch ever runs.
            if ("com.quaneza.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {

                    if (cacheMatchedCurrentPlaylist || cacheMap.hasItem(fileName)) {
                        final String path = intent.getStringExtra("com.quaneza.app.extra.TO_PATH");
                        cacheMap.setKept(fileName, true);
                        cacheMap.setStatus(fileName, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.quaneza.app.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.quaneza.app.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored: the intent is no longer valid
                                }
                            }
                        }

                        // Must be read before removePendingDownload, which would otherwise make
                        // the check false.
                        final boolean releaseSlot = cacheMatchedCurrentPlaylist || isPendingDownload(fileName);
                        removePendingDownload(fileName);
                        broadcastDownloaded(fileName, path);
                        if (releaseSlot) {
                            releaseDownloadSlot();
                        }
                    }

                    // A download for another cache is sent to the updater even when the current
                    // map also recorded it.
                    if (cacheMatchedCurrentPlaylist == false) {
                        // Let the updater record the download in the other cache
                        final String path = intent.getStringExtra("com.quaneza.app.extra.TO_PATH");
                        startUpdater(cacheName, fileName, path, intent);
                    }
                }
            }

            else if ("com.quaneza.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMatchedCurrentPlaylist || cacheMap.hasItem(fileName)) {
                        long downloaded = intent.getLongExtra("com.quaneza.app.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.quaneza.app.extra.TOTAL_BYTES", 0);
                        String destination = intent.getStringExtra("com.quaneza.app.extra.TO_PATH");
                        final String at;
                        if (destination != null) {
                            at = getFileName(destination);
                        } else {
                            at = "";
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(at)
                                .setProgress((int) total, (int) downloaded, false);

                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.quaneza.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMatchedCurrentPlaylist || cacheMap.hasItem(fileName)) {
                        cacheMap.setStatus(fileName, CacheItem.Status.CANCELLED);
                        if (cacheMatchedCurrentPlaylist || isPendingDownload(fileName)) {
                            removePendingDownload(fileName);
                            releaseDownloadSlot();
                        }
                    }
                }
            }

            else if ("com.quaneza.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quaneza.app.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (cacheMatchedCurrentPlaylist || cacheMap.hasItem(fileName)) {
                        cacheMap.setStatus(fileName, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.quaneza.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.quaneza.app.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.quaneza.app.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.quaneza.app.extra.FILE", fileName);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }
                        if (cacheMatchedCurrentPlaylist || isPendingDownload(fileName)) {
                            removePendingDownload(fileName);
                            releaseDownloadSlot();
                        }
                    }
                }
            }

        }
    }

}
