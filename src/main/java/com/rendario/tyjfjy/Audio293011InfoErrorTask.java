/*
 * Runnable that closes dialog 3 on Audio293011 and shows a long toast saying track info could not
 * be got.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293011InfoErrorTask implements Runnable {
    final Audio293011 outer;
    Audio293011InfoErrorTask(Audio293011 audio_293011) {
        outer = audio_293011;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
