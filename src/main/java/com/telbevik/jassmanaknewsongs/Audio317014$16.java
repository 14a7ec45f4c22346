package com.telbevik.jassmanaknewsongs;

/**
 * Load listener for one item. Codes -3 and -1 keep their message in lastErrorHtml, and every other
 * code is ignored.
 */
final class Audio317014$16 implements ContentLoader.LoadListener {

	final Audio317014 this$0; // Audio317014.this = outer instance of Audio317014
	final AudioItem val$item;

	Audio317014$16(Audio317014 outer, AudioItem aiParam) {
		this.this$0 = outer; // this.this$0 = Audio317014.this = outer instance
		this.val$item = aiParam;
	}

	@Override
	public final void onError(String message, int id)
	{
		switch (id)
		{
		case -3:
		case -1:
		// Remember the message for these failure codes.
		this.this$0.lastBadHtml = message;
		break;
		}
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		this.this$0.showTrackInfo(this.val$item, result);
	}


}
