package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Intent;

/**
 * An audio player whose playlist Audioplayer_1586406401_9c8b0ef983_PlaylistManager keeps.
 */
public class Audioplayer_1586406401_9c8b0ef983 extends Audioplayer {

    /** The last message that the load listener kept on a duckable or a permanent loss of audio focus. */
    String loadErrorMessage;

    @Override
    Intent loadIntent() {
        return Audioplayer_1586406401_9c8b0ef983_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1586406401_9c8b0ef983_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> manager() {
        return Audioplayer_1586406401_9c8b0ef983_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1586406401_9c8b0ef983_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586406401_9c8b0ef983_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1586406401_9c8b0ef983_files, R.array.audioplayer_1586406401_9c8b0ef983_titles,
                R.array.audioplayer_1586406401_9c8b0ef983_descriptions, R.array.audioplayer_1586406401_9c8b0ef983_track_types};
    }

    @Override
    PlayerEvents.Listener createLoadListener(AudioItem item) {
        return new Audioplayer_1586406401_9c8b0ef983LoadListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1586406401_9c8b0ef983InfoListener(this, item);
    }

    @Override
    Runnable createResetRunnable(AudioItem item) {
        return new Audioplayer_1586406401_9c8b0ef983ResetRunnable(this, item);
    }

    @Override
    Runnable createToastRunnable() {
        return new Audioplayer_1586406401_9c8b0ef983ToastRunnable(this);
    }
}
