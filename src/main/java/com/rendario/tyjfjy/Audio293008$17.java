package com.rendario.tyjfjy;

final class Audio293008$17 implements TrackInfoCallback
{

    Audio293008$17(Audio293008 audio293008, AudioItem audioitem)
    {
        this$0 = audio293008;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio293008.access$5100(this$0);
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year left empty.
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
        // The shoutcast field is always cleared for a track item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio293008.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio293008.access$5300(this$0);
        // All fields are set before showDialog(2), so the dialog shows this item's values.
        this$0.showDialog(2);
    }

    final Audio293008 this$0;
    final AudioItem item;
}
