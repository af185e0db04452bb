package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Intent;

/**
 * An audio player whose playlist Audioplayer_1586365494_676e9c9569_PlaylistManager keeps. It reuses the listener classes of
 * Audioplayer_1586407154_c87624e556.
 */
public class Audioplayer_1586365494_676e9c9569 extends Audioplayer_1586407154_c87624e556 {

    @Override
    Intent loadIntent() {
        return Audioplayer_1586365494_676e9c9569_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1586365494_676e9c9569_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> manager() {
        return Audioplayer_1586365494_676e9c9569_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1586365494_676e9c9569_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586365494_676e9c9569_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1586365494_676e9c9569_files, R.array.audioplayer_1586365494_676e9c9569_titles,
                R.array.audioplayer_1586365494_676e9c9569_descriptions, R.array.audioplayer_1586365494_676e9c9569_track_types};
    }
}
