/*
 * Fills the owning screen's track info fields when track info arrives for an item, then shows the
 * info dialog with them.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

final class Audioplayer_1586407154_c87624e556InfoListener implements InfoListener {

	final Audioplayer_1586407154_c87624e556 outer;

	final AudioItem audioItem;

	Audioplayer_1586407154_c87624e556InfoListener(final Audioplayer_1586407154_c87624e556 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// dismiss the loading dialog
		outer.removeDialog(3);

		Audioplayer_1586407154_c87624e556.clearPreviousState(outer);

		outer.infoTitle = audioItem.title;

		// With no track info, artist, album and genre are blanked so no values from an earlier
		// track remain; title and description always come from the audio item.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoComment = "";
		outer.infoDescription = audioItem.description;

		Audioplayer_1586407154_c87624e556.updateDisplay(outer);

		// infoLoaded is set only after updateDisplay has run with the new fields.
		outer.infoLoaded = true;

		Audioplayer_1586407154_c87624e556.prepareDialog(outer);
		// show the track info dialog
		outer.showDialog(2);
	}
}
