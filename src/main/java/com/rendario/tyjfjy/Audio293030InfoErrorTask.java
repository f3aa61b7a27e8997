package com.rendario.tyjfjy;

import android.widget.Toast;

/**
 * {@link Runnable} that removes the dialog and tells the user that the track
 * info could not be found.
 */
final class Audio293030InfoErrorTask implements Runnable {
    final Audio293030 owner;

    Audio293030InfoErrorTask(Audio293030 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Only dialog 3 is removed; the track info fields stay as they were and no info dialog
        // opens.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
