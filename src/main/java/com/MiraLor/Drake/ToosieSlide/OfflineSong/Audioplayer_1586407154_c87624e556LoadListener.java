/*
 * Passes load results for one audio item on to the owning screen and records which player lost
 * audio focus.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.media.AudioManager;

final class Audioplayer_1586407154_c87624e556LoadListener implements PlayerEvents.Listener {

	final Audioplayer_1586407154_c87624e556 outer;

	final AudioItem audioItem;

	Audioplayer_1586407154_c87624e556LoadListener(final Audioplayer_1586407154_c87624e556 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult)
	{
		Audioplayer_1586407154_c87624e556.handleLoadResult(outer, audioItem, loadResult);
	}

	@Override
	public final void onMessage(String playerId, int focusChange)
	{
		// Only a transient loss that allows ducking, or a full loss, records the player id; other
		// focus changes leave interruptedPlayerId as it was.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS)
		{
			outer.interruptedPlayerId = playerId;
		}
	}
}
