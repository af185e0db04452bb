/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the Context.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.widget.Toast;

final class Audioplayer_1586406401_9c8b0ef983ToastRunnable implements Runnable {

	final Audioplayer_1586406401_9c8b0ef983 player;

	Audioplayer_1586406401_9c8b0ef983ToastRunnable(Audioplayer_1586406401_9c8b0ef983 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
