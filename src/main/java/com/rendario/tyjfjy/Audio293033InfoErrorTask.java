/*
 * Closes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293033InfoErrorTask implements Runnable {
	final Audio293033 owner;

	Audio293033InfoErrorTask(Audio293033 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG ).show();
	}
}
