package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The options items that every screen shares: Up closes the screen.
 */
final class OptionsMenuHandler {
    /** True when the item was handled here. */
    static boolean handle(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
