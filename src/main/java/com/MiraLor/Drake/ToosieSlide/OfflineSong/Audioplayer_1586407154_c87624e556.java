package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Intent;

/**
 * An audio player whose playlist Audioplayer_1586407154_c87624e556_PlaylistManager keeps.
 */
public class Audioplayer_1586407154_c87624e556 extends Audioplayer {

    /** Set by the load listener to the track that a loss of audio focus interrupted. */
    String interruptedPlayerId;

    @Override
    Intent loadIntent() {
        return Audioplayer_1586407154_c87624e556_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1586407154_c87624e556_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> manager() {
        return Audioplayer_1586407154_c87624e556_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1586407154_c87624e556_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586407154_c87624e556_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1586407154_c87624e556_files, R.array.audioplayer_1586407154_c87624e556_titles,
                R.array.audioplayer_1586407154_c87624e556_descriptions, R.array.audioplayer_1586407154_c87624e556_track_types};
    }

    @Override
    PlayerEvents.Listener createLoadListener(AudioItem item) {
        return new Audioplayer_1586407154_c87624e556LoadListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1586407154_c87624e556InfoListener(this, item);
    }

    @Override
    Runnable createResetRunnable(AudioItem item) {
        return new Audioplayer_1586407154_c87624e556ResetRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audioplayer_1586407154_c87624e556ToastRunnable(this);
    }
}
