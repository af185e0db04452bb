package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.widget.Toast;

final class Audioplayer_1586407816_7674cbfe95$19
    implements Runnable {

    Audioplayer_1586407816_7674cbfe95$19(Audioplayer_1586407816_7674cbfe95 player) {
        super();
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is dismissed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1586407816_7674cbfe95 player;
}
