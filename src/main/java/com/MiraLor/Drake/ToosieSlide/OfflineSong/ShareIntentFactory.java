package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;
import android.content.Intent;

/**
 * STUB FOR THE BUILD: the dashboard helper replaces this file.
 */
final class ShareIntentFactory {
    static Intent create(Context context) {
        return new Intent(Intent.ACTION_SEND);
    }
}
