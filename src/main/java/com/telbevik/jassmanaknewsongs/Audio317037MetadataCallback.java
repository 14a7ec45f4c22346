package com.telbevik.jassmanaknewsongs;

final class Audio317037MetadataCallback implements TrackInfoCallback {
	final Audio317037 outer;
	final AudioItem item;

	Audio317037MetadataCallback(Audio317037 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/**
	 * The fields are filled and the view refreshed before dialog 2 is shown, so the dialog opens
	 * with current data.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// remove the Loading dialog
		outer.removeDialog(Audio317037.DIALOG_GETTING_TRACK_INFO_TYPE);

		outer.clearTrackInfo();

		// fill in the track info
		outer.trackInfoTitle = item.title;

		// A null trackInfo leaves artist, album and year empty rather than null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
			// the list's own item keeps its tags, so that a later Share carries them
			item.artist = trackInfo.artist;
			item.album = trackInfo.album;
			item.year = trackInfo.year;
		} else {
			// no extra track info available
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}


		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();

		outer.showingTrackInfo = true;
		outer.updateTrackInfoFlags();
		outer.showDialog(Audio317037.DIALOG_TRACK_INFO_TYPE);
	}
}
