package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STUB FOR THE BUILD: the dashboard helper replaces this file.
 */
final class AdLoader {
    static void load(Activity activity, LinearLayout layout) {
    }

    static void prepare() {
    }
}
