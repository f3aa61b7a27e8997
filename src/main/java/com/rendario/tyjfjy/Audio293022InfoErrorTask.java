/*
 * Runnable that removes the screen's managed dialog 3. It then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.rendario.tyjfjy;

import android.widget.Toast;

final class Audio293022InfoErrorTask
		implements Runnable
{
	final Audio293022					owner;

	Audio293022InfoErrorTask(Audio293022 this$0)
	{
		super();
		owner = this$0;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
