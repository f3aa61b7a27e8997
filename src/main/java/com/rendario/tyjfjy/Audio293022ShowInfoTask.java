/*
 * Runnable that swaps dialog 3 for dialog 2 when no lookup result is used. It drops the owner's
 * pending lookup state, sets the title and description from the item, blanks the other fields and
 * resets the scroll position.
 */
package com.rendario.tyjfjy;

final class Audio293022ShowInfoTask
		implements Runnable
{
	final Audio293022					owner;
	final AudioItem						item;

	Audio293022ShowInfoTask(Audio293022 this$0, AudioItem p_item)
	{
		super();
		owner = this$0;
		item = p_item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		// Cleared before the fields below are set.
		owner.pendingTrackItem = null;
		// Only these two values come from the item; artist, album, year and shoutcast are always
		// emptied here.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
