/*
 * Runnable that removes the screen's managed dialog 3. It then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293003InfoErrorTask implements Runnable {

    final Audio293003 this$0;

    Audio293003InfoErrorTask(Audio293003 activity) {
        super();
        this$0 = activity;
    }

    @Override
    public final void run() {
    	this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
