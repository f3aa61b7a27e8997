/*
 * Runnable for a failed track info lookup. It closes dialog 3 and shows the
 * unable_to_get_track_info message as a toast.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293034InfoErrorTask implements Runnable {
	final Audio293034 this$0;

	Audio293034InfoErrorTask(Audio293034 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
