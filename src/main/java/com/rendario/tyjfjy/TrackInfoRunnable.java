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
        // Shows only the item's own title and description. Here the dialog is prepared before the
        // fields are filled, unlike TrackInfoCallbackImpl.
        activity.removeDialog(3);       activity.clearTrackInfoFields();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio293025 activity;
}
