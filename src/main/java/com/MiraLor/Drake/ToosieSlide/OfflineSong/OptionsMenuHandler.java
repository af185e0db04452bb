package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.Activity;
import android.view.MenuItem;

/**
 * STUB FOR THE BUILD: the dashboard helper replaces this file.
 */
final class OptionsMenuHandler {
    static boolean handle(Activity activity, MenuItem item) {
        return false;
    }
}
