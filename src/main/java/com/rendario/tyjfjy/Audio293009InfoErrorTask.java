/*
 * Runnable that removes the screen's managed dialog 3. It then shows the unable_to_get_track_info
 * string as a long toast so the user sees the lookup failed.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293009InfoErrorTask implements Runnable
{
    Audio293009InfoErrorTask( final Audio293009 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog( 3 );
        Toast.makeText(
                this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG ).show();
    }

    final Audio293009 owner;
}
