/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio293028 owner;
	
	TrackInfoErrorRunnable(Audio293028 audio293028) {
		owner = audio293028;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
