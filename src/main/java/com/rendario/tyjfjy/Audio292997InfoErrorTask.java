/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio292997InfoErrorTask implements Runnable {
    final Audio292997 outer;

    Audio292997InfoErrorTask(Audio292997 activity) {
        this.outer = activity;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
