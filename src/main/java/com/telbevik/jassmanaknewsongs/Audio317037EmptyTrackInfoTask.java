/*
 * Swaps the loading dialog for the track-info dialog, filled only with the item's title and
 * description and with artist, album, year and shoutcast fields blanked; it marks track info as
 * showing before the dialog opens.
 */
package com.telbevik.jassmanaknewsongs;

final class Audio317037EmptyTrackInfoTask implements Runnable {
	final Audio317037 outer;
	final AudioItem item;

	Audio317037EmptyTrackInfoTask(Audio317037 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// remove the Loading dialog
		outer.removeDialog(Audio317037.DIALOG_GETTING_TRACK_INFO_TYPE);

		outer.clearTrackInfo();
		outer.updateTrackInfoFlags();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();

		outer.showingTrackInfo = true;
		outer.showDialog(Audio317037.DIALOG_TRACK_INFO_TYPE);
	}
}
