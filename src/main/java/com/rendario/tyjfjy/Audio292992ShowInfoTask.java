/*
 * Runnable that fills the activity's track info fields from the item alone, sets artist, album,
 * year and shoutcast to empty strings, and clears pendingTask and gettingTrackInfo before swapping
 * dialog 3 for dialog 2.
 */
package com.rendario.tyjfjy;

final class Audio292992ShowInfoTask implements Runnable {
    final com.rendario.tyjfjy.Audio292992 audio;
    final com.rendario.tyjfjy.AudioItem item;
    
    Audio292992ShowInfoTask(com.rendario.tyjfjy.Audio292992 a, com.rendario.tyjfjy.AudioItem item) {
        super();
        this.audio = a;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so dialog 2 opens at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
