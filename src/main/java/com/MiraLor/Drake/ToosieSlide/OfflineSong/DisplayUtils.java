package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;

/**
 * What ColumnGridLayoutManager needs to know of the screen and the column setting.
 */
final class DisplayUtils {
    /** False keeps the grid at its base column count. */
    static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.dashboard_adaptive_columns);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
