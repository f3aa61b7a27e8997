package com.rendario.tyjfjy;

final class TrackInfoRunnable implements Runnable
{
    final AudioItem item;

    TrackInfoRunnable(Audio293025 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description. Here the pending item is cleared before
        // the fields are filled, unlike TrackInfoCallbackImpl.
        activity.removeDialog(3);       activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio293025 activity;
}
