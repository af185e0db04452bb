package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.IntentService;
import android.content.Intent;

/**
 * STUB FOR THE BUILD: the cache helper replaces this file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
