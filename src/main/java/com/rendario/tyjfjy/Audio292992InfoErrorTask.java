/*
 * Runnable that closes dialog 3 on the activity it holds and shows a long toast saying track info
 * could not be got.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio292992InfoErrorTask implements Runnable {
    final com.rendario.tyjfjy.Audio292992 audio;
    
    Audio292992InfoErrorTask(com.rendario.tyjfjy.Audio292992 a) {
        super();
        this.audio = a;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
