package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.widget.Toast;

final class Audioplayer_1586407816_7674cbfe95ToastRunnable
    implements Runnable {

    Audioplayer_1586407816_7674cbfe95ToastRunnable(Audioplayer_1586407816_7674cbfe95 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1586407816_7674cbfe95 player;
}
