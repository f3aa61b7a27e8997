package com.rendario.tyjfjy;

final class Audio292992TrackInfoCallback implements com.rendario.tyjfjy.TrackInfoCallback {
    final com.rendario.tyjfjy.Audio292992 audio;
    final com.rendario.tyjfjy.AudioItem item;
    
    Audio292992TrackInfoCallback(com.rendario.tyjfjy.Audio292992 a, com.rendario.tyjfjy.AudioItem item) {
        super();
        this.audio = a;
        this.item = item;
    }
    
    /**
     * Title and description always come from item. Artist, album and year come from info, or are
     * empty strings when info is null. All fields and showingTrackInfo are set before
     * showDialog(2).
     */
    @Override
    public final void onTrackInfo(com.rendario.tyjfjy.TrackInfo info) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
    }
}
