/*
 * Fills the player's info fields with only the item's title and location, leaving the others
 * empty. It removes dialog 3 and shows dialog 2. Unlike the info listener, it prepares the dialog
 * before the fields are set.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586406401_9c8b0ef983ResetRunnable implements Runnable {

	final Audioplayer_1586406401_9c8b0ef983 player;
	final AudioItem item;

	Audioplayer_1586406401_9c8b0ef983ResetRunnable(Audioplayer_1586406401_9c8b0ef983 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1586406401_9c8b0ef983.clearPreviousState(player);
		Audioplayer_1586406401_9c8b0ef983.prepareDialog(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoLocation = item.location;
		Audioplayer_1586406401_9c8b0ef983.updateDisplay(player);
		player.infoLoaded = true;
		player.showDialog(2);
	}

}
