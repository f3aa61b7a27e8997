/*
 * Fills the activity's track-info fields from a TrackInfo result and the item, then replaces
 * dialog 3 with dialog 2.
 */
package com.rendario.tyjfjy;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    final AudioItem item;

    TrackInfoCallbackImpl(Audio293025 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);       activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // item remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // All fields are set before the dialog opens, scrolled to the top, with this item's values.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    /**
     * Activity whose fields and dialogs onTrackInfo updates; set once in the constructor.
     */
    final Audio293025 activity;
}
