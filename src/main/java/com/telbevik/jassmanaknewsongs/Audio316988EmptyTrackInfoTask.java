/*
 * Runnable that shows the track-info dialog for one item from its title and description alone,
 * with artist, album, year and Shoutcast fields all left empty.
 */
package com.telbevik.jassmanaknewsongs;

final class Audio316988EmptyTrackInfoTask implements Runnable {

	final Audio316988 outer;
	final AudioItem item;

	Audio316988EmptyTrackInfoTask(Audio316988 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.updateTrackInfoFlags();

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.refreshTrackInfoView();

		// The flag is set only after the fields and the view hold this item, just before dialog 2
		// opens.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
