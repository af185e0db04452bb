package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * What AudioService tells a player about the track it plays.
 */
final class PlayerEvents {

    private PlayerEvents() {
    }

    interface Listener {
        void onLoadResult(LoadResult result);

        void onMessage(String message, int code);
    }
}
