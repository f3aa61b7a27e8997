/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable(Audio293025 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio293025 activity;
}
