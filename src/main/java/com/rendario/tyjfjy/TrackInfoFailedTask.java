/*
 * Runnable that dismisses dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio293001 activity;

	TrackInfoFailedTask(Audio293001 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
