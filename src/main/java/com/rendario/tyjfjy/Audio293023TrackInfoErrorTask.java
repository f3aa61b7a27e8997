/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293023TrackInfoErrorTask implements Runnable {
	private final Audio293023 owner;
	@Override
	public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner,
    			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    Audio293023TrackInfoErrorTask(Audio293023 owner) {
    	this.owner = owner;
    }
}
