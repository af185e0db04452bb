package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * STUB FOR THE BUILD: replaced with the playback service.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<>(this);
    }
}
