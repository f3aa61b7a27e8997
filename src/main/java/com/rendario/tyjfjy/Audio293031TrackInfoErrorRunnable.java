/*
 * Runnable for a failed track info lookup. It closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293031TrackInfoErrorRunnable implements Runnable
{
private final Audio293031 owner;

Audio293031TrackInfoErrorRunnable(final Audio293031 owner) {
    this.owner = owner;
}

@Override
public final void run() {
    this.owner.removeDialog(3);
    // The owner serves as the toast's context.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
