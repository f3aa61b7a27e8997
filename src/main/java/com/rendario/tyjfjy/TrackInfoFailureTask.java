package com.rendario.tyjfjy;

import android.widget.Toast;

/**
 * Removes dialog 3 and toasts that the track info
 * could not be obtained.
 */
final class TrackInfoFailureTask implements Runnable {
	
	final Audio293020 activity;
	
	TrackInfoFailureTask(Audio293020 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Dialog 3 is removed before the toast so it does not stay open after a failure.
	 */
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
	}
}
