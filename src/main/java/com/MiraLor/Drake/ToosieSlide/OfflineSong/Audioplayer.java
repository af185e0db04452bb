package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.support.v7.app.AppCompatActivity;

/**
 * STUB FOR THE BUILD: replaced with the players' shared base.
 */
public abstract class Audioplayer extends AppCompatActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoLocation;
    boolean infoLoaded;

    static void clearPreviousState(Audioplayer player) {
    }

    static void updateDisplay(Audioplayer player) {
    }

    static void prepareDialog(Audioplayer player) {
    }

    static void handleLoadResult(Audioplayer player, AudioItem item, LoadResult result) {
    }
}
