/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast; Toast needs a Looper
 * thread, so run this on the UI thread.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
    final Audio293029 owner;

    TrackInfoErrorHandler(Audio293029 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
