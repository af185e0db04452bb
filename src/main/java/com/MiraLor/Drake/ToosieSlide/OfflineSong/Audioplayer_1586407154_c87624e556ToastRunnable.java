/*
 * Closes the loading dialog and shows a long toast saying the track info could not be obtained.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.widget.Toast;

final class Audioplayer_1586407154_c87624e556ToastRunnable
		implements Runnable {

	final Audioplayer_1586407154_c87624e556 outer;

	Audioplayer_1586407154_c87624e556ToastRunnable(final Audioplayer_1586407154_c87624e556 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// dismiss the loading dialog
		outer.removeDialog(3);

		// The outer screen serves as the toast's context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
