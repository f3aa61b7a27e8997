/*
 * Runnable that removes managed dialog 3 and shows unable_to_get_track_info as a toast. The 1
 * passed as the duration is Toast.LENGTH_LONG.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293019InfoErrorTask implements Runnable
{
    final /* synthetic */ Audio293019 this$0;

    Audio293019InfoErrorTask(final Audio293019 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
