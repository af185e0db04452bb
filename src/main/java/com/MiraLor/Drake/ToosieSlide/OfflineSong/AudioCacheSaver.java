package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name
 * ({@link AudioCacheService#getCacheMap}) to that file in the app's files.
 * Broadcasts SAVED or ERROR with the file name.
 * <p>
 * It is started with startForegroundService, so it goes into the foreground
 * itself.
 * </p>
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheSaver.broadcast.";

    /** The channel AudioCacheService creates for its download notice */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /** Not the download notice's id, so stopping this service leaves that notice alone */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground
     * with a silent notice on the audio cache's channel.
     *
     * @param service The service
     * @param id The notification id
     */
    static void showForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id,
                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
