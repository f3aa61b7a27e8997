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
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);       activity.clearTrackInfoFields();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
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
        // All fields are set before refreshTrackInfoViews so the views show this item's values.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio293025 activity;
}
