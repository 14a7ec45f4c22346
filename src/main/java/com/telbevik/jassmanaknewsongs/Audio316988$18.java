package com.telbevik.jassmanaknewsongs;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is set
 * empty.
 */
final class Audio316988$18 implements Runnable {

	final Audio316988 this$0; // Audio316988.this = outer instance of Audio316988
	final AudioItem val$item;

	Audio316988$18(Audio316988 outer, AudioItem aiParam) {
		this.this$0 = outer; // this.this$0 = Audio316988.this = outer instance
		this.val$item = aiParam;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.updateTrackInfoFlags();

		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.refreshTrackInfoView();

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
