package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Intent;

/**
 * An audio player whose playlist Audioplayer_1586407816_7674cbfe95_PlaylistManager keeps.
 */
public class Audioplayer_1586407816_7674cbfe95 extends Audioplayer {

    /** The last message that the load listener kept on a duckable or a permanent loss of audio focus. */
    String errorMessage;

    @Override
    Intent loadIntent() {
        return Audioplayer_1586407816_7674cbfe95_PlaylistManager.loadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1586407816_7674cbfe95_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> manager() {
        return Audioplayer_1586407816_7674cbfe95_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1586407816_7674cbfe95_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586407816_7674cbfe95_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1586407816_7674cbfe95_files, R.array.audioplayer_1586407816_7674cbfe95_titles,
                R.array.audioplayer_1586407816_7674cbfe95_descriptions, R.array.audioplayer_1586407816_7674cbfe95_track_types};
    }

    @Override
    PlayerEvents.Listener createLoadListener(AudioItem item) {
        return new Audioplayer_1586407816_7674cbfe95LoadListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1586407816_7674cbfe95InfoListener(this, item);
    }

    @Override
    Runnable createResetRunnable(AudioItem item) {
        return new Audioplayer_1586407816_7674cbfe95ResetRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audioplayer_1586407816_7674cbfe95ToastRunnable(this);
    }
}
