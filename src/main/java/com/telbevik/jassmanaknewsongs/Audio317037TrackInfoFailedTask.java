/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
package com.telbevik.jassmanaknewsongs;

import android.widget.Toast;

final class Audio317037TrackInfoFailedTask implements Runnable {
	final Audio317037 outer;

	Audio317037TrackInfoFailedTask(Audio317037 outer) {
		this.outer = outer;
	}
	
	@Override
    public final void run() {
		// remove the Loading dialog
		outer.removeDialog(Audio317037.DIALOG_GETTING_TRACK_INFO_TYPE);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
