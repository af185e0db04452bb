package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * The launcher: the dashboard with a content ad and the action bar shown.
 */
public class Main extends DashboardActivity {

    @Override
    protected boolean hasContentAd() {
        return true;
    }

    @Override
    protected boolean hidesActionBar() {
        return false;
    }
}
