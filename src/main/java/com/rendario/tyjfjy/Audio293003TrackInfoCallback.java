package com.rendario.tyjfjy;

final class Audio293003TrackInfoCallback implements TrackInfoCallback {

    final Audio293003 this$0;
    final AudioItem val$item;

    Audio293003TrackInfoCallback(Audio293003 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	// Dialog 3 is removed before the fields are filled. The scroll position is reset before
    	// showDialog(2), so the dialog opens at the top of this item's data.
    	this$0.removeDialog(3);
    	this$0.infoTask = null;
    	this$0.trackInfoTitle = val$item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null)
        {
        	this$0.trackInfoArtist = info.artist;
        	this$0.trackInfoAlbum = info.album;
        	this$0.trackInfoYear = info.year;
        } else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
