package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;
import android.content.Intent;

/**
 * The dashboard's Share: a plain text naming the app, for whichever app the user sends it with.
 */
final class ShareIntentFactory {
    static Intent create(Context context) {
        String appName = context.getString(R.string.app_name);
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName)
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.dashboard_share_text, appName));
    }
}
