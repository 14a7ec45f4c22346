package com.telbevik.jassmanaknewsongs;

/**
 * Load listener for one item. Codes -3 and -1 keep their message in lastErrorHtml, and every other
 * code is ignored.
 */
final class Audio316988$16 implements ContentLoader.LoadListener {

	final Audio316988 this$0; // Audio316988.this = outer instance of Audio316988
	final AudioItem val$item;

	Audio316988$16(Audio316988 outer, AudioItem aiParam) {
		this.this$0 = outer; // this.this$0 = Audio316988.this = outer instance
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
		this.this$0.lastErrorHtml = message;
		break;
		}
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		this.this$0.showTrackInfo(this.val$item, result);
	}


}
