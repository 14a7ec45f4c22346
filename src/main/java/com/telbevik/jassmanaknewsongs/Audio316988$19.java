package com.telbevik.jassmanaknewsongs;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio316988$19 implements Runnable {

	final Audio316988 this$0; // Audio316988.this = outer instance of Audio316988

	Audio316988$19(Audio316988 outer) {
		this.this$0 = outer; // this.this$0 = Audio316988.this = outer instance
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
