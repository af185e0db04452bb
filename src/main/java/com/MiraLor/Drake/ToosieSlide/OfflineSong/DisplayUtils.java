package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;

/**
 * STUB FOR THE BUILD: the dashboard helper replaces this file.
 */
final class DisplayUtils {
    static boolean usesAdaptiveColumns(Context context) {
        return true;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
