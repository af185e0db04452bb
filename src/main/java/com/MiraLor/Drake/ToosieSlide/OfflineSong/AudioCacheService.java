package com.MiraLor.Drake.ToosieSlide.OfflineSong;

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
 * A {@link Service} to manage the audio caches.
 * <p>
 * Only one cache is active at a time. Downloads, deletions and status changes
 * requested through this service are applied to the active cache. Results are
 * reported with local broadcasts.
 * </p>
 * <p>
 * Handled actions: {@link #ACTION_SAVE_CACHE}, {@link #ACTION_LOAD_CACHE},
 * {@link #ACTION_DOWNLOAD} and {@link #ACTION_DELETE}. {@link #ACTION_START}
 * and {@link #ACTION_SET_ITEM} are accepted but do nothing.
 * </p>
 * <p>
 * Broadcasts:
 * </p>
 * <ul>
 * <li>{@link #BROADCAST_ALREADY_IN_CACHE}</li>
 * <li>{@link #BROADCAST_DELETED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * <li>{@link #BROADCAST_DOWNLOADED}</li>
 * <li>{@link #BROADCAST_LOADED}</li>
 * <li>{@link #BROADCAST_SAVED}</li>
 * <li>{@link #BROADCAST_CANCELLED}</li>
 * <li>{@link #BROADCAST_STATUS_CHANGE}</li>
 * <li>{@link #BROADCAST_DOWNLOADING}</li>
 * </ul>
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /** Name of the preferences file */
    private static final String TAG = "AudioCacheService";

    /** Id of the notification channel used by this service */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /** The broadcast action when the audio cache file is saved to disk */
    public static final String BROADCAST_SAVED = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.SAVED";

    /**
     * Saves the in-memory cache to disk. If {@link #EXTRA_FILENAME} is given,
     * it names the file to save to instead of the active one.
     */
    public static final String ACTION_SAVE_CACHE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.action.SAVE_CACHE";

    /**
     * Loads a cache file from disk. The file name is given with
     * {@link #EXTRA_FILENAME}; if it is missing, the active cache file is
     * loaded again.
     */
    public static final String ACTION_LOAD_CACHE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.action.LOAD_CACHE";

    /** The broadcast action when a cache file load or save is cancelled */
    public static final String BROADCAST_CANCELLED = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.CANCELLED";

    /** The broadcast action when an error occurs */
    public static final String BROADCAST_ERROR = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.ERROR";

    /** The broadcast action when a cache file loads into memory */
    public static final String BROADCAST_LOADED = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.LOADED";

    /** The broadcast action when a file has been downloaded */
    public static final String BROADCAST_DOWNLOADED = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.DOWNLOADED";

    /** The broadcast action when a cached file has been deleted */
    public static final String BROADCAST_DELETED = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.DELETED";

    /**
     * The broadcast action when a request was made to download an audio file
     * that is already in the cache
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.ALREADY_IN_CACHE";

    /** The broadcast action when the status of an item in the audio cache changes */
    public static final String BROADCAST_STATUS_CHANGE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.STATUS_CHANGE";

    /** The broadcast action when a download has started */
    public static final String BROADCAST_DOWNLOADING = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.broadcast.DOWNLOADING";

    /** Accepted, but no work is done for it. */
    public static final String ACTION_START = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.action.START";

    /**
     * Downloads a file into the active cache.
     * <p>
     * Required extras: {@link #EXTRA_FROM_URI}
     * </p>
     * <p>
     * Optional extras:
     * </p>
     * <ul>
     * <li>{@link #EXTRA_AUTOPLAY}</li>
     * <li>{@link #EXTRA_AUTOPLAY_INTENT}</li>
     * <li>{@link #EXTRA_OVERWRITE}</li>
     * </ul>
     */
    public static final String ACTION_DOWNLOAD = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.action.DOWNLOAD";

    /**
     * Deletes the file attached to a cache entry from disk and marks the entry
     * as not available with status READY.
     * <p>
     * Required extras:
     * </p>
     * <ul>
     * <li>{@link #EXTRA_FROM_URI}</li>
     * </ul>
     */
    public static final String ACTION_DELETE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.action.DELETE";

    /** Accepted, but no work is done for it. */
    public static final String ACTION_SET_ITEM = "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCache.action.SET_ITEM";

    /** Used with {@link #BROADCAST_ERROR}: the error message. */
    public static final String EXTRA_ERROR_MESSAGE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.ERROR_MESSAGE";

    /** The URI of the downloaded resource. */
    public static final String EXTRA_FROM_URI = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.FROM_URI";

    /** The location of the file on disk. */
    public static final String EXTRA_TO_PATH = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.TO_PATH";

    /** The name of a cache file. */
    public static final String EXTRA_FILENAME = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.FILENAME";

    /**
     * Used with {@link #ACTION_DOWNLOAD} to specify that the downloaded song
     * should be played afterward.
     */
    public static final String EXTRA_AUTOPLAY = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.AUTOPLAY";

    /**
     * Used with {@link #ACTION_SAVE_CACHE} to indicate that the cache file
     * should only be saved if it has been changed.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.ONLY_IF_CHANGED";

    /** The intent sent when a downloaded song should be autoplayed. */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.AUTOPLAY_INTENT";

    /** Used with {@link #ACTION_DOWNLOAD} to download again a file that is already cached. */
    public static final String EXTRA_OVERWRITE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.OVERWRITE";

    /** The time a download or cancel request was made. */
    public static final String EXTRA_TIMESTAMP = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.TIMESTAMP";

    /** Used with {@link #BROADCAST_STATUS_CHANGE}: the name of the new status. */
    public static final String EXTRA_STATUS = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.STATUS";

    /** The file an error or status change refers to. */
    public static final String EXTRA_FILE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.FILE";

    /** The cache file a download belongs to. */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.AUDIO_CACHE_FILENAME";

    /** The key of an updated cache item. */
    static final String EXTRA_KEY = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.KEY";

    /** The path of an updated cache item. */
    static final String EXTRA_PATH = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.PATH";

    /** Accept header for downloads. */
    static final String EXTRA_ACCEPT_HEADER = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.ACCEPT_HEADER";

    /** MIME types a download must not have. */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.UNACCEPTABLE_MIME_TYPES";

    /** Marks a load whose cache is merged into the active one and then deleted. */
    static final String EXTRA_MERGE_AND_DELETE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.MERGE_AND_DELETE";

    /** Bytes downloaded so far. */
    static final String EXTRA_PROGRESS_BYTES = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.PROGRESS_BYTES";

    /** Total bytes of a download. */
    static final String EXTRA_TOTAL_BYTES = "com.MiraLor.Drake.ToosieSlide.OfflineSong.extra.TOTAL_BYTES";

    /** The default cache size */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /** Used to respond to file delete events */
    private AudioCacheMap.FileDeleteListener deleteListener = (key, path, okay) -> {
        // Called for deletions that AudioCacheMap itself performs.
        if (okay)
            broadcastDeleted(key, path);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };

    /** The active in-memory cache */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /** The file name of the active cache */
    private String currentFilename = "";

    /** The name of the cache file currently being saved to disk, or an empty string */
    private String savingFilename;

    /** The name of the cache file currently being loaded into memory, or an empty string */
    private String loadingFilename;

    /** The name of a cache file that needs loading after the current save is completed */
    private String pendingFilename = "";

    /** BroadcastReceiver for messages from {@link FileDownloader} */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** BroadcastReceiver for messages from {@link AudioCacheLoader} */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** BroadcastReceiver for messages from {@link AudioCacheSaver} */
    private AudioCacheSaverReceiver saverReceiver;

    /** BroadcastReceiver for messages from {@link AudioCacheUpdater} */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Optional listener that also receives status changes */
    private StatusListener controlListener;

    /** When the cache was last modified in any way */
    private long lastActivityTime;

    /** When the cache has last been saved */
    private long lastSaveTime;

    /** When the save of {@link #savingFilename} started */
    private long savingTime;

    /** Number of requests keeping the service in the foreground */
    private int activeDownloadCount;

    /** Requested URLs for downloads that are currently running */
    private Set<String> queuedUrls;

    /**
     * Listens for changes in status of the active cache: records the activity,
     * sends a {@link AudioCacheService#BROADCAST_STATUS_CHANGE} broadcast and
     * passes the change on to {@link #controlListener}, if set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {
            // Every status change marks the cache as changed, so hasUnsavedChanges becomes true
            // until the next successful save.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, url);
            localBroadcastManager.sendBroadcast(intent);
            if (controlListener != null) {
                controlListener.onStatusChanged(url, status);
            }
        }
    };

    /** The global AudioCache references */
    private static Map<String, AudioCacheMap> cacheMap;

    /** The system notification manager */
    private NotificationManager notificationManager;

    /** The foreground notification builder */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Start running in the foreground
     *
     * @param notification The notification to display
     */
    private void showForeground(Notification notification) {
        // Each call raises the count by one, and the receivers lower it on every finished,
        // cancelled or failed download. Foreground ends only when it reaches zero. For example,
        // two downloads give 2; the first DOWNLOADED gives 1 and the service stays in the
        // foreground; the second gives 0, which saves the cache and stops the foreground.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the default cache size
     *
     * @return {@link #DEFAULT_CACHE_SIZE}
     */
    @SuppressWarnings("unused")
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Inserts the given AudioCache in the global cache map using the given name
     * as a key.
     * <p>
     * If the key is empty or null, it does nothing. If the passed-in cache is
     * null, the key is removed.
     * </p>
     *
     * @param key The global name to use (a cache filename is fine).
     * @param cache The cache itself.
     */
    public static void putCacheMap(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored. ConcurrentHashMap accepts no null keys or values, so a
        // null cache removes the key instead. The map is static, so it outlives a service
        // instance.
        if (key != null && key.length() > 0) {
            if (cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();
            if (cacheMap != null) {
                if (cache != null)
                    cacheMap.put(key, cache);
                else
                    cacheMap.remove(key);
            }
        }
    }

    /**
     * Retrieves an AudioCache from the global AudioCache map using the given
     * name as a key. Returns null if no such cache exists.
     *
     * @param key The global name to use (a cache filename is fine).
     * @return The cache or null.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result;
        if (key != null && key.length() > 0 && cacheMap != null) {
            result = cacheMap.get(key);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Records in preferences that a cache file was not found, so that it is
     * not merged again.
     *
     * @param app a Context
     * @param cacheFilename The cache filename being marked
     */
    private static void markNotFound(Context app, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences sp = app.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    // Stored in the preferences file named by TAG under "notfound_" plus the cache
                    // file name; apply writes it in the background.
                    e.putBoolean("notfound_" + cacheFilename, true);
                    e.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for every bind.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. IMPORTANCE_LOW and the disabled
        // lights, vibration and badge keep download notices silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hides the download notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces null or AudioCacheMap.NULL, so the methods below always find a map
        // after onCreate.
        if (cache == null || cache == AudioCacheMap.NULL)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        // Without this listener, status changes would neither be broadcast nor counted as unsaved
        // activity.
        cache.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename has no field initializer, so it stays null until here. The equals
                // checks tolerate null.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFilename has no field initializer, so it stays null until here.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are unregistered first, so no callback runs after destroy. savingFilename is
        // already empty, so this save is not blocked by an earlier one.
        saveIfChanged();
        if (cache != null) {
            // The map can stay in the static cacheMap after the service ends, so its listeners are
            // detached from this instance.
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            /* Nothing to do */
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the active file. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
                filename = currentFilename;
            // With EXTRA_ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // successful save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name reloads the active file. If both are empty, startLoading
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0)
                filename = currentFilename;
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            /* Nothing to do */
        } else if (action.equals(ACTION_DOWNLOAD)) {
            downloadItem(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // If the process is killed, the last intent is delivered again, so a download or load
        // request is repeated.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    /**
     * Returns the builder for the download notification, creating it on first
     * use.
     *
     * @return The notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Created once and reused, so progress updates change one notification.
            // setOnlyAlertOnce stops an alert on every update.
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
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
     * Returns everything after the last '/' or, if there is none, after the
     * last '\\' character of a path.
     *
     * @param filename The full filename.
     * @return The filename without any directory information, or an empty
     *         string for null.
     */
    static String getFileName(String filename) {
        if (filename == null)
            return "";
        // A backslash is used only when there is no '/'. For example, "C:\\music\\song.mp3" gives
        // "song.mp3", and "a/b\\c.mp3" gives "b\\c.mp3".
        int slashIndex = filename.lastIndexOf('/');
        if (slashIndex < 0)
            slashIndex = filename.lastIndexOf('\\');
        if (slashIndex >= 0) {
            filename = filename.substring(slashIndex + 1);
        }
        return filename;
    }

    /**
     * Returns true if the active cache has changed since the last successful
     * save.
     *
     * @return true if the current AudioCache has unsaved changes
     */
    private boolean hasUnsavedChanges() {
        // Both times are in milliseconds. Activity in the same millisecond as the last save counts
        // as saved. lastSaveTime changes only on a successful save.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves the active in-memory cache to the given file.
     *
     * @param filename The AudioCache filename to use.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Starts saving the given AudioCache with {@link AudioCacheSaver}, unless
     * that file is already being saved.
     *
     * @param filename The AudioCache filename to use.
     * @param cache The AudioCache itself.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // A second save of the file already being saved is dropped, not queued. A save of a
        // different name replaces savingFilename, so the saver receiver then ignores the
        // completion of the earlier save.
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The intent carries only the file name, so the cache is handed over through the
            // static map under that name.
            putCacheMap(filename, cache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // On Android O and later, a service started this way must itself call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts loading a given AudioCache from disk with
     * {@link AudioCacheLoader}, unless it is already being loaded.
     *
     * @param filename The AudioCache filename to use.
     */
    final void startLoading(String filename) {
        // A repeated load of the file already loading is ignored. A load of another name replaces
        // loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // This load satisfies any pending request for the same file.
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Makes the cache of the given file the active one.
     * <p>
     * If no cache is registered under the filename, a new empty cache is made
     * active and the file is loaded from disk. Otherwise the registered cache
     * becomes active; if {@code mergeUnknown} is true, the previously active
     * cache is merged into it first.
     * </p>
     *
     * @param filename The cache filename.
     * @param mergeUnknown True if the previously active cache should be merged in.
     */
    private void switchToFile(String filename, boolean mergeUnknown) {
        AudioCacheMap mapFromList = getCacheMap(filename);
        // The empty map is registered before loading starts, so the LOADED handler finds a map
        // under this name.
        if (mapFromList == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            startLoading(filename);
        } else {
            mapFromList.fileDeleteListener = deleteListener;
            mapFromList.statusListener = statusListener;
            // A map is never merged into itself.
            if (mergeUnknown && cache != null && mapFromList != cache)
                mapFromList.mergeMapData(cache);
            cache = mapFromList;
        }
        // The file name is set only after the active map has been replaced.
        currentFilename = filename;
    }

    /** Starts saving the active cache file if it has modifications. */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Broadcasts a BROADCAST_DOWNLOADED success message.
     *
     * @param url The URL that was downloaded.
     * @param destination The location on disk that it was downloaded to.
     */
    void broadcastDownloaded(String url, String destination) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a BROADCAST_ALREADY_IN_CACHE message.
     *
     * @param url The URL that was already in the cache.
     * @param destination The location on disk that it was already downloaded to.
     */
    private void broadcastAlreadyInCache(String url, String destination) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a BROADCAST_DELETED success message.
     *
     * @param url The URL that was deleted.
     * @param filename The location on disk that the file used to be downloaded to.
     */
    void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a BROADCAST_LOADED success message.
     *
     * @param filename The cache file that was loaded.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a BROADCAST_CANCELLED message.
     *
     * @param filename The cache file whose load or save was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts a BROADCAST_ERROR message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a BROADCAST_ERROR message.
     *
     * @param url The URL the error refers to.
     * @param message The error message that occurred.
     */
    void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whether a download of the given key was requested by this
     * service and has not finished yet.
     *
     * @param key The URL to download
     * @return true if the resource is queued for download.
     */
    final boolean isQueued(String key) {
        if (queuedUrls != null && key != null && queuedUrls.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * Marks a given URL as downloading.
     */
    private void markQueued(String url) {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * Loads the given cache file in order to merge it into the active cache and
     * delete it afterwards. Files recorded as not found and the active file are
     * skipped.
     *
     * @param filename The cache file to merge.
     */
    public final void mergeCacheFile(String filename) {
        // A null name throws. The active file is skipped because a merge deletes the merged file
        // afterwards.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public final boolean isAvailable(String key) {
        if (cache != null)
            return cache.isAvailable(key);
        else
            return false;
    }

    @Override
    public final boolean isPlayable(String key) {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    @Override
    public final String getOutputName(String key) {
        if (cache != null)
            return cache.getOutputName(key);
        else
            return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.getInvalid();
    }

    @Override
    public final boolean deleteItem(String key) {
        boolean result = false;
        // Returns false when the key is not cached. Otherwise it returns true, even when the path
        // is empty and nothing is done.
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The entry is reset only after the file is gone. A failed delete leaves
                        // it available and sends an error.
                        FileDeleteTask deleteTask = new FileDeleteTask(deleted -> {
                            if (deleted) {
                                cache.setAvailable(key, false);
                                cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                              getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A file already missing from disk resets the entry at once and sends no
                        // BROADCAST_DELETED.
                        cache.setAvailable(key, false);
                        cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public final boolean download(String key) {
        return downloadItem(key, false, false, null);
    }

    @Override
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay,
                                      PendingIntent autoplayIntent) {
        /* If the download is already happening, treat it like a successful call */
        if (isQueued(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            /* Already downloaded and not to be overwritten */
            if (!overwrite && cache.isCached(key)) {
                // Only an existing file counts as cached here. If the file is gone, the download
                // runs again.
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without connectivity the method returns false and leaves the item status unchanged.
            if (ConnectivityUtils.isAvailable()) {
                // The status is set before the downloader starts because cancelDownload only sends
                // a cancel for QUEUED or DOWNLOADING items.
                cache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
                //noinspection ResultOfMethodCallIgnored
                new File(cache.getCacheDirectory()).mkdirs();
                // The new path is stored on the item first, so the downloader, getFilePath and
                // later broadcasts all use the same location.
                String destination = cache.createFilePath(key);
                cache.setFilePath(key, destination);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, key);
                downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The active file name goes with the request, so the receiver can tell whether a
                // finished download still belongs to the active cache after a switchCacheFile.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the already-cached check above is skipped.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                                          unacceptable);
                // The foreground starts only for a download that is started, so every raise of
                // activeDownloadCount is matched by the downloader's answer.
                // setContentText("") clears the file name a previous progress update left on the
                // shared builder.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForeground(notification);
                startService(downloaderIntent);
                markQueued(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    @Override
    public final void setItemPinned(String key, boolean value) {
        if (cache != null)
            cache.setAvailable(key, value);
    }

    @Override
    public final void setItemPosition(String key, int bytes) {
        if (cache != null)
            cache.setItemPosition(key, bytes);
    }

    @Override
    public final void setItemPositionAndStatus(String key, int bytes, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setItemPositionAndStatus(key, bytes, status);
    }

    @Override
    public final void switchCacheFile(String logicalPath) {
        // A null name throws here. The same name as the active file is a no-op.
        if (logicalPath.length() > 0) {
            if (cache != null) {
                if (logicalPath.equals(currentFilename)) {
                    /* already switched here, don't do anything */
                    return;
                }
                // With no active file name, the unnamed in-memory cache is merged into the target,
                // so items added before any file was chosen are kept.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(logicalPath, true);
                    return;
                }
                /* Keep the current cache registered and save it before switching */
                putCacheMap(currentFilename, cache);
                saveCache(currentFilename);
            }
            // The old cache stays registered under its name and is saved first, so switching back
            // later finds it in memory.
            switchToFile(logicalPath, false);
        }
    }

    @Override
    public final void cancelDownload(String key) {
        // Does not touch activeDownloadCount. The count drops when the downloader answers with its
        // CANCELLED broadcast.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getItemStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Receives the download broadcasts of {@link FileDownloader} and updates
     * the cache, the notification and the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            /* Whether the download belongs to the active cache file */
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Downloads started for another cache file before a switch are not current. Their
            // results touch the active cache only if it has the URL marked available.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                    (isCurrentFile || cache.isAvailable(uriString))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemStatus(uriString, CacheItem.CacheStatus.DOWNLOADING);
                    // From here the URL counts as queued, even for a download this service did not
                    // start. The later finish, cancel or error then decrements
                    // activeDownloadCount.
                    markQueued(uriString);

                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uriString);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentFile || cache.isAvailable(uriString)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setAvailable(uriString, true);
                        cache.setItemStatus(uriString, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent play = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (play != null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    /* Do nothing */
                                }
                            }
                        }
                        /* Unless it was a download this service did not request, one less
                         * file is being downloaded now.
                         */
                        boolean wasQueued = isCurrentFile || isQueued(uriString);
                        if (queuedUrls != null) {
                            queuedUrls.remove(uriString);
                            if (queuedUrls.isEmpty()) {
                                // An empty set is dropped; isQueued treats null as empty.
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uriString, path);
                        if (wasQueued) {
                            activeDownloadCount--;
                            // The count is clamped at zero. Unsaved changes are written before the
                            // foreground notification is removed.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above has already updated the active cache.
                    // Every download for another cache file is recorded in that file by
                    // AudioCacheUpdater.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                            uriString != null && !uriString.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            /* Record the download in the cache file it belongs to. */
                            Intent updaterIntent = new Intent(
                                    "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including the
                                // autoplay ones, before the cache file name, key and path are set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, uriString);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                        (isCurrentFile || cache.isAvailable(uriString))) {
                    // Both values default to 0 when absent. Values above Integer.MAX_VALUE
                    // (2,147,483,647) do not fit the int cast; for example, 3,000,000,000 becomes
                    // -1,294,967,296.
                    long cur = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    path = getFileName(path);
                    Notification notification = getNotificationBuilder().setContentText(path)
                            .setProgress((int) total, (int) cur, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                    (isCurrentFile || cache.isAvailable(uriString))) {
                    cache.setItemStatus(uriString, CacheItem.CacheStatus.CANCELLED);
                    /* Unless it was a download this service did not request, one less
                     * file is being downloaded now.
                     */
                    if (isCurrentFile || isQueued(uriString)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uriString);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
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
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                    (isCurrentFile || cache.isAvailable(uriString))) {
                    cache.setItemStatus(uriString, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes in EXTRA_ERROR_MESSAGE and the URL in
                        // EXTRA_FILE. Without a message, broadcastError sends an empty EXTRA_FILE.
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcast.putExtra(EXTRA_FILE, uriString);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    /* Unless it was a download this service did not request, one less
                     * file is being downloaded now.
                     */
                    if (isCurrentFile || isQueued(uriString)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uriString);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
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
     * A class to look for AudioCache files that have been loaded by the
     * {@link AudioCacheLoader} service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    /*
                     * Merge the loaded cache into the active one, then delete
                     * the loaded cache file.
                     */
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // A merge never deletes the active cache file. When no map is registered
                        // under the loaded name, nothing is merged or deleted and no LOADED
                        // broadcast is sent.
                        boolean canDelete =
                            filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename);
                        if (canDelete) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Attaches this service's listeners so deletions and status
                                // changes of the loaded map are reported.
                                if (map != null) {
                                    map.fileDeleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // The active cache is merged into the loaded map, which then
                                    // becomes active under currentFilename, not under the merged
                                    // file's name.
                                    if (map != cache && cache != null)
                                        map.mergeMapData(cache);
                                    cache = map;
                                    putCacheMap(currentFilename, cache);
                                }
                                File full = AudioCacheService.this.getFileStreamPath(filename);
                                final String cachePath = full.getAbsolutePath();
                                if (full.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                    });
                                    deleteTask.execute(cachePath);
                                }
                                // Marks the file so mergeCacheFile will not load it again once it
                                // has been merged and deleted.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMap != null)
                                    cacheMap.remove(filename);
                            } else {
                                canDelete = false;
                            }
                        }
                        if (canDelete) {
                            // The merged data counts as an unsaved change, so the next
                            // saveIfChanged writes it to the active file.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file stays registered under its name until it is switched to.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // A merge source that is missing is remembered so it is not requested again.
                    // Merge errors are not reported.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the broadcasts of {@link AudioCacheSaver} and starts a pending
     * load once the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, to when it started, so a change
                    // made while it ran stays unsaved. A cancel or error leaves the changes
                    // counted as unsaved.
                    lastSaveTime = savingTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A load waiting on this save starts once the save has ended, whether it
                    // succeeded, was cancelled or failed.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                /* Do nothing */
                            }
                        }
                    }
                    // Only downloads this service counts as queued lower activeDownloadCount.
                    // Every other result is still broadcast as downloaded.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancels and errors from the updater only end the foreground for URLs still
                // counted as queued.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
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
