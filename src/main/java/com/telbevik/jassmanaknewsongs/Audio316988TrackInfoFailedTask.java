/*
 * Runnable for a failed lookup: removes dialog 3 and shows unable_to_get_track_info as a long
 * toast.
 */
package com.telbevik.jassmanaknewsongs;

import android.widget.Toast;

final class Audio316988TrackInfoFailedTask implements Runnable {

	final Audio316988 outer;

	Audio316988TrackInfoFailedTask(Audio316988 outer) {
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
