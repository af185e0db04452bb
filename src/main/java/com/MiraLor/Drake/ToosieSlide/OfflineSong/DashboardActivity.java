/*
 * An abstract base for dashboard screens, where each subclass decides through hasContentAd() and
 * hidesActionBar() whether a content ad is loaded and whether the action bar is hidden. When the
 * bar stays visible, onCreate() finds this class's position in getActivityNames() and keeps it in
 * matchedIndex. The options menu gains a share item that starts a share intent, and other items go
 * to OptionsMenuHandler first, then to the superclass.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Base class for dashboard activities.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Checked in onCreate() after super.onCreate(); the ad view is looked up with
     * findViewById(R.id.contentAdLayout), so it is found only if the layout is in place by then.
     */
    protected abstract boolean hasContentAd();

    protected abstract boolean hidesActionBar();

    @SuppressWarnings("deprecation")
    private ImageView backgroundImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no match; it stays -1 when the action bar is hidden or no name in
     * getActivityNames() matches this class.
     */
    int matchedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else if(matchedIndex == -1) {
            String[] activities = getActivityNames();
            String thisActivity = getClass().getName();

            // Names in the list are relative to the package, so each is compared with the package
            // name and a dot in front; for package "a.b", the name "Home" matches class
            // "a.b.Home".
            String prefix = getPackageName() + ".";

            matchedIndex = -1;
            for (int i = 0, activitiesLength = activities.length; i < activitiesLength; i++) {
                String activity = activities[i];
                if (thisActivity.equals(prefix + activity)) {
                    matchedIndex = i;
                    break;
                }
            }
        }

        if (hasContentAd()) {
            AdLoader.load(this, findViewById(R.id.contentAdLayout));
        }
        // Runs whether or not this screen shows a content ad.
        AdLoader.prepare();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after inflation so the share action shows in the action bar on every
        // dashboard.
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(backgroundImage != null) {
            // Clearing both drawables drops the view's references to its images when the activity
            // ends.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.share) {
            Intent intent = ShareIntentFactory.create(this);

            startActivity(intent);

            return true;
        }
        // Share is handled before anything else; other items go to OptionsMenuHandler, and the
        // superclass only sees those it does not handle.
        return OptionsMenuHandler.handle(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
