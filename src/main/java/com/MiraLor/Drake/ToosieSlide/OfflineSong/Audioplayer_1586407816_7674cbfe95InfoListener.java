/*
 * Fills a player's info fields from track info looked up for one audio item, refreshes the display
 * and shows dialog 2.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586407816_7674cbfe95InfoListener implements InfoListener {

    Audioplayer_1586407816_7674cbfe95InfoListener(Audioplayer_1586407816_7674cbfe95 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * A null trackInfo leaves title, artist and album as empty strings. The comment is always
     * cleared, and the location and description always come from the item. infoLoaded becomes true
     * before prepareDialog runs.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Earlier info is cleared before the info fields change, and dialog 2 is prepared after
        // they are filled.
        player.removeDialog(3);
        Audioplayer_1586407816_7674cbfe95.clearPreviousState(player);
        player.infoLocation = item.location;
        if (trackInfo != null) {
            player.infoTitle = trackInfo.title;
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
        } else {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1586407816_7674cbfe95.updateDisplay(player);
        player.infoLoaded = true;
        Audioplayer_1586407816_7674cbfe95.prepareDialog(player);
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1586407816_7674cbfe95 player;
}
