package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.media.AudioManager;

/**
 * Forwards the load result and messages for one AudioItem to the player.
 */
final class Audioplayer_1586407816_7674cbfe95LoadListener implements PlayerEvents.Listener {

    Audioplayer_1586407816_7674cbfe95LoadListener(Audioplayer_1586407816_7674cbfe95 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoadResult(LoadResult result) {
        Audioplayer_1586407816_7674cbfe95.handleLoadResult(player, item, result);
    }

    /**
     * Other focus changes are ignored, so errorMessage keeps the last one kept.
     */
    @Override
    public final void onMessage(String message, int focusChange) {
        // keep the message for a duckable transient or a permanent loss of audio focus
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS)
            player.errorMessage = message;
    }

    final AudioItem item;
    final Audioplayer_1586407816_7674cbfe95 player;
}
