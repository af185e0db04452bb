package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen and the column setting.
 */
final class DisplayUtils {
    /** False keeps the grid at its base column count. */
    static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.dashboard_adaptive_columns);
    }

    /** The screen's portrait width: the smaller of the display's width and height. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
