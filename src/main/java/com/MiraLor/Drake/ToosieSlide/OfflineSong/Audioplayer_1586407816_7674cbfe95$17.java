package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586407816_7674cbfe95$17 implements InfoListener {

    Audioplayer_1586407816_7674cbfe95$17(Audioplayer_1586407816_7674cbfe95 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The original state is kept before the edit fields change, and the modified state after
        // they are filled.
        player.removeDialog(3);
        player.keepOriginalTrackState();
        player.editPath = item.path;
        // Missing track info leaves the title, artist and album empty rather than null.
        if (trackinfo != null) {
            player.editTitle = trackinfo.title;
            player.editArtist = trackinfo.artist;
            player.editAlbum = trackinfo.album;
        } else {
            player.editTitle = "";
            player.editArtist = "";
            player.editAlbum = "";
        }
        player.editComment = "";
        player.editDescription = item.description;
        player.initAudioBookBuilderFromTrackInfo();
        // This is set before dialog 2 is shown.
        player.trackInfoLoaded = true;
        player.keepModifiedTrackState();
        player.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1586407816_7674cbfe95 player;
}
