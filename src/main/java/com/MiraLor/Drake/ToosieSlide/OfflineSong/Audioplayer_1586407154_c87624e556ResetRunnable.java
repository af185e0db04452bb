/*
 * Resets the owning screen's track info to the item's own title and description, with artist,
 * album, genre and comment empty, then shows the info dialog.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586407154_c87624e556ResetRunnable
		implements Runnable {

	final Audioplayer_1586407154_c87624e556 outer;

	final AudioItem audioItem;

	Audioplayer_1586407154_c87624e556ResetRunnable(final Audioplayer_1586407154_c87624e556 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// dismiss the loading dialog
		outer.removeDialog(3);

		Audioplayer_1586407154_c87624e556.clearPreviousState(outer);

		// Here prepareDialog runs before the info fields are set, whereas the info listener calls
		// it after updateDisplay.
		Audioplayer_1586407154_c87624e556.prepareDialog(outer);

		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;

		Audioplayer_1586407154_c87624e556.updateDisplay(outer);

		// Marked loaded even though only the item's own details were filled in.
		outer.infoLoaded = true;

		// show the track info dialog
		outer.showDialog(2);
	}
}
