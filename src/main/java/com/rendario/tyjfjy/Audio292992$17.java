package com.rendario.tyjfjy;

final class Audio292992$17 implements com.rendario.tyjfjy.TrackInfoCallback {
    final com.rendario.tyjfjy.Audio292992 audio;
    final com.rendario.tyjfjy.AudioItem item;
    
    Audio292992$17(com.rendario.tyjfjy.Audio292992 a, com.rendario.tyjfjy.AudioItem item) {
        super();
        this.audio = a;
        this.item = item;
    }
    
    /**
     * Title and description always come from item. Artist, album and genre come from info, or are
     * empty strings when info is null. All fields and trackInfoUpdated are set before
     * showDialog(2).
     */
    @Override
    public final void onInfoLoaded(com.rendario.tyjfjy.TrackInfo info) {
        audio.removeDialog(3);
        com.rendario.tyjfjy.Audio292992.access$5100(audio);
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        com.rendario.tyjfjy.Audio292992.access$4900(audio);
        audio.trackInfoUpdated = true;
        com.rendario.tyjfjy.Audio292992.access$5300(audio);
        audio.showDialog(2);
    }
}
