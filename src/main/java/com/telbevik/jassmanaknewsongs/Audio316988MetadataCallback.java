/*
 * Fills the outer screen's track-info fields from the tags read for one item, then removes dialog
 * 3 and shows dialog 2; title and description always come from the item itself.
 */
package com.telbevik.jassmanaknewsongs;

final class Audio316988MetadataCallback implements TrackInfoCallback {

	final Audio316988 outer;
	final AudioItem item;

	Audio316988MetadataCallback(Audio316988 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();

		this.outer.trackInfoTitle = this.item.title;

		// A null TrackInfo leaves the three tag fields empty and the item's own tags untouched.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
			// The list's own item keeps its tags, so that a later Share carries them.
			this.item.artist = trackInfo.artist;
			this.item.album = trackInfo.album;
			this.item.year = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.refreshTrackInfoView();

		this.outer.showingTrackInfo = true;

		// Runs after the fields are filled and showingTrackInfo is true.
		this.outer.updateTrackInfoFlags();
		this.outer.showDialog(2);
	}


}
