package com.telbevik.jassmanaknewsongs;

/**
 * Load listener for one item. Codes -3 and -1 keep their message in lastBadHtml, and every other
 * code is ignored.
 */
final class Audio317014LoadListener implements ContentLoader.LoadListener {

	final Audio317014 outer;
	final AudioItem item;

	Audio317014LoadListener(Audio317014 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String message, int id)
	{
		switch (id)
		{
		case -3:
		case -1:
		// Remember the message for these failure codes.
		this.outer.lastBadHtml = message;
		break;
		}
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		this.outer.showTrackInfo(this.item, result);
	}


}
