/*
 * Runnable for an Audio293027 screen that removes managed dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293027InfoErrorTask implements Runnable {
final Audio293027 outer;
Audio293027InfoErrorTask(Audio293027 paramAudio293027) { outer = paramAudio293027; }
	@Override
	public final void run() {
    	// remove the dialog
    	outer.removeDialog(3);
    	// display a Toast message
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
