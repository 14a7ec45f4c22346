package com.telbevik.jassmanaknewsongs;

/**
 * Shows track info for one item. It dismisses dialog 3, fills the track-info fields, then shows
 * dialog 2.
 */
final class Audio317014$17 implements TrackInfoCallback {

	final Audio317014 this$0; // Audio317014.this = outer instance of Audio317014
	final AudioItem val$item;

	Audio317014$17(Audio317014 outer, AudioItem aiParam) {
		this.this$0 = outer; // this.this$0 = Audio317014.this = outer instance
		this.val$item = aiParam;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();

		this.this$0.trackInfoTitle = this.val$item.title;

		// A null result still opens the dialog, with empty artist, album and year. The title and
		// description always come from the item.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
			// The list's own item keeps its tags, so that a later Share carries them.
			this.val$item.artist = trackInfo.artist;
			this.val$item.album = trackInfo.album;
			this.val$item.year = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.refreshTrackInfoView();

		this.this$0.showingTrackInfo = true;

		this.this$0.updateTrackInfoFlags();
		this.this$0.showDialog(2);
	}


}
