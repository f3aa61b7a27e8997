/*
 * Fills an Audio293008 screen's track-info fields from a lookup result for one fixed item, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are empty strings when it is null.
 */
package com.rendario.tyjfjy;

final class Audio293008TrackInfoCallback implements TrackInfoCallback
{

    Audio293008TrackInfoCallback(Audio293008 audio293008, AudioItem audioitem)
    {
        this$0 = audio293008;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // The lookup has answered, so the screen's pendingTask reference is dropped.
        this$0.pendingTask = null;
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // trackItem is cleared only after every field is set and just before the dialog is
        // requested.
        this$0.trackItem = null;
        this$0.showDialog(2);
    }

    final Audio293008 this$0;
    final AudioItem item;
}
