/*
 * Passes a successful load to showTrackInfo for this item; for error ids -1 and -3 it stores the
 * error text in lastBadPageHtml and ignores any other id.
 */
package com.telbevik.jassmanaknewsongs;

final class Audio317037LoadListener implements ContentLoader.LoadListener {
	final Audio317037 outer;
	final AudioItem item;
	
	Audio317037LoadListener(Audio317037 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String error, int errorId) {
		switch (errorId) {
		case -3:
			// FALL THROUGH...
			
		case -1:
			outer.lastBadPageHtml = error;
			break;
		}
    	
	}
}
