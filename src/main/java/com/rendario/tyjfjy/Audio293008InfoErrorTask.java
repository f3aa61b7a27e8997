/*
 * Runnable that removes the screen's managed dialog 3. It then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293008InfoErrorTask
    implements Runnable
{

    Audio293008InfoErrorTask(Audio293008 audio293008)
    {
        this$0 = audio293008;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.rendario.tyjfjy.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio293008 this$0;
}
