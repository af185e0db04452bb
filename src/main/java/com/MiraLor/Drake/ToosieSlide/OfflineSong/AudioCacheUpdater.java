package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one:
 * marks {@link AudioCacheService#EXTRA_KEY} downloaded and available at
 * {@link AudioCacheService#EXTRA_PATH} in the map of
 * {@link AudioCacheService#EXTRA_AUDIO_CACHE_FILENAME} (the registered one, or
 * the one in its file) and saves it. Broadcasts SAVED with the key, the path
 * and the autoplay extras, or ERROR with the key.
 * <p>
 * It is started with startForegroundService, so it goes into the foreground
 * itself.
 * </p>
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
            "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX =
            "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheUpdater.broadcast.";

    /** Not the saver's or the download notice's id */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The cache file was never saved: it starts with this download.
                    map = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);
                }
            }
            map.setFilePath(key, path);
            map.setAvailable(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
