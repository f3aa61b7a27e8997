/*
 * Runnable that closes dialog 3 on the owner activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  private Audio293014 owner;

  TrackInfoErrorTask(Audio293014 ownerActivity)
  {
      owner = ownerActivity;
  }

  @Override
  public final void run()
  {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
