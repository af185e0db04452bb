package com.MiraLor.Drake.ToosieSlide.OfflineSong;

/**
 * Passes a finished load for one item back to the player.
 */
final class Audioplayer_1586406401_9c8b0ef983LoadListener implements PlayerEvents.Listener {

	final Audioplayer_1586406401_9c8b0ef983 player;
	final AudioItem item;

	Audioplayer_1586406401_9c8b0ef983LoadListener(Audioplayer_1586406401_9c8b0ef983 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	// PlayerEvents.Listener
	@Override
	public final void onLoadResult(LoadResult result) {
		Audioplayer_1586406401_9c8b0ef983.handleLoadResult(player, item, result);
	}

	@Override
	public final void onMessage(String message, int errorCode) {
		// Only the messages of these two error codes are kept
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			// Messages for other error codes are dropped, and any earlier message stays in place.
			player.loadErrorMessage = message;
		}
	}

}
