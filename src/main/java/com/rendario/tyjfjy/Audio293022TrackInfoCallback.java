/*
 * Fills an Audio293022 screen's track-info fields from a lookup result for one fixed item, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are empty strings when it is null.
 */
package com.rendario.tyjfjy;

final class Audio293022TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio293022					owner;
	final AudioItem						item;

	Audio293022TrackInfoCallback(Audio293022 this$0, AudioItem p_item)
	{
		super();
		owner = this$0;
		item = p_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		// The lookup has answered, so the screen's metadataTask reference is dropped.
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		// Every field is set before the dialog is shown, so it displays this item.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
