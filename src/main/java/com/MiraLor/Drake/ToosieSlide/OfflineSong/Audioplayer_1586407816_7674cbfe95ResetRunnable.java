package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * The fields are filled without track info. Unlike the track-info path, the info is cleared and
 * dialog 2 prepared before the info fields change.
 */
final class Audioplayer_1586407816_7674cbfe95ResetRunnable
    implements Runnable {

    Audioplayer_1586407816_7674cbfe95ResetRunnable(Audioplayer_1586407816_7674cbfe95 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1586407816_7674cbfe95.clearPreviousState(player);
        Audioplayer_1586407816_7674cbfe95.prepareDialog(player);
        player.infoLocation = item.location;
        player.infoTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1586407816_7674cbfe95.updateDisplay(player);
        player.infoLoaded = true;
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1586407816_7674cbfe95 player;
}
