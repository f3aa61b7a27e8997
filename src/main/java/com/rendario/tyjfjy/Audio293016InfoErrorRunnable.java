/*
 * Closes the activity's dialog 3, then tells the user track info is unavailable.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293016InfoErrorRunnable implements Runnable {

	Audio293016InfoErrorRunnable(final Audio293016 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio293016 activity;
}
