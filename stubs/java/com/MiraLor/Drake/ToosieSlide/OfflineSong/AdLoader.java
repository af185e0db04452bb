package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad network's loader, which can't be had here: it shows no ad, and the
 * content ad layout stays empty.
 */
final class AdLoader {
    /** The network would fill layout with a content ad. */
    static void load(Activity activity, LinearLayout layout) {
    }

    /** The network would get its next ad ready. */
    static void prepare() {
    }
}
