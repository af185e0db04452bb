/*
 * Loads a saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService under its file name. It then reports the outcome as a local broadcast whose
 * action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with
 * {@link AudioCacheService#putCacheMap}. Broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the file name and {@link AudioCacheService#EXTRA_MERGE_AND_DELETE}
 * as given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX =
            "com.MiraLor.Drake.ToosieSlide.OfflineSong.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent nothing is loaded and no broadcast is sent.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge flag is echoed back, false when absent, so the receiver can act on the request
        // it belongs to.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
