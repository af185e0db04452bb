package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * Forwards the load result and messages for one AudioItem to the player.
 */
final class Audioplayer_1586407816_7674cbfe95$16 implements PlayerEvents.Listener {

    Audioplayer_1586407816_7674cbfe95$16(Audioplayer_1586407816_7674cbfe95 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onLoadResult(LoadResult loadresult) {
        Audioplayer_1586407816_7674cbfe95.handleLoadResult(player, item, loadresult);
    }

    /**
     * Messages with other codes are ignored, so errorMessage keeps the last -3 or -1 text.
     */
    @Override
    public final void onMessage(String s, int i) {
        // keep the message for result codes -3 and -1
        if (i == 0xfffffffd || i == 0xffffffff)
            player.errorMessage = s;
    }

    final AudioItem item;
    final Audioplayer_1586407816_7674cbfe95 player;
}
