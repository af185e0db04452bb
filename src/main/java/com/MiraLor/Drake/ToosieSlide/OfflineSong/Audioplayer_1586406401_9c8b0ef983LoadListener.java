package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.media.AudioManager;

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
	public final void onMessage(String message, int focusChange) {
		// Only the messages of these two focus changes are kept
		if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
				|| (focusChange == AudioManager.AUDIOFOCUS_LOSS)) {
			// Messages for other focus changes are dropped, and any earlier message stays in place.
			player.loadErrorMessage = message;
		}
	}

}
