package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586407816_7674cbfe95$17 implements InfoListener {

    Audioplayer_1586407816_7674cbfe95$17(Audioplayer_1586407816_7674cbfe95 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Earlier info is cleared before the info fields change, and dialog 2 is prepared after
        // they are filled.
        player.removeDialog(3);
        Audioplayer_1586407816_7674cbfe95.clearPreviousState(player);
        player.infoLocation = item.location;
        // Missing track info leaves the title, artist and album empty rather than null.
        if (trackinfo != null) {
            player.infoTitle = trackinfo.title;
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
        } else {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1586407816_7674cbfe95.updateDisplay(player);
        // This is set before dialog 2 is shown.
        player.infoLoaded = true;
        Audioplayer_1586407816_7674cbfe95.prepareDialog(player);
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1586407816_7674cbfe95 player;
}
