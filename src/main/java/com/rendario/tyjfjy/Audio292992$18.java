package com.rendario.tyjfjy;

final class Audio292992$18 implements Runnable {
    final com.rendario.tyjfjy.Audio292992 audio;
    final com.rendario.tyjfjy.AudioItem item;
    
    Audio292992$18(com.rendario.tyjfjy.Audio292992 a, com.rendario.tyjfjy.AudioItem item) {
        super();
        this.audio = a;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        com.rendario.tyjfjy.Audio292992.access$5100(audio);
        com.rendario.tyjfjy.Audio292992.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        com.rendario.tyjfjy.Audio292992.access$4900(audio);
        audio.trackInfoUpdated = true;
        audio.showDialog(2);
    }
}
