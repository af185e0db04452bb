package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.support.v7.app.AppCompatActivity;

/**
 * STUB FOR THE BUILD: the dashboard helper replaces this file.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    protected String[] getActivityNames() {
        return new String[0];
    }
}
