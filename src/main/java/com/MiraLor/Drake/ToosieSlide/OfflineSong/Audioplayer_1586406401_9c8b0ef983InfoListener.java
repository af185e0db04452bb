/*
 * Receives track info for one audio item and copies it, with the item's title and location, into
 * the player's info fields. It then refreshes the display, marks the info loaded, prepares the
 * dialog and shows dialog 2 after removing dialog 3.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586406401_9c8b0ef983InfoListener implements InfoListener {

	final Audioplayer_1586406401_9c8b0ef983 player;
	final AudioItem item;

	Audioplayer_1586406401_9c8b0ef983InfoListener(Audioplayer_1586406401_9c8b0ef983 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	// InfoListener
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audioplayer_1586406401_9c8b0ef983.clearPreviousState(player);
		player.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre empty, while title and location still
		// come from the item.
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoLocation = item.location;
		Audioplayer_1586406401_9c8b0ef983.updateDisplay(player);
		// The flag is set after the display update and before the dialog is prepared.
		player.infoLoaded = true;
		Audioplayer_1586406401_9c8b0ef983.prepareDialog(player);
		player.showDialog(2);
	}

}
