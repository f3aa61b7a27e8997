/*
 * Runnable that removes managed dialog 3 and shows unable_to_get_track_info as a toast. The 1
 * passed as the duration is Toast.LENGTH_LONG.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293006InfoErrorTask implements Runnable {
    final Audio293006 this$0;

    Audio293006InfoErrorTask(Audio293006 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
