/*
 * Runnable that shows dialog 2 for one item using only that item's title and description. It first
 * drops the screen's infoTask and pendingInfoItem, and blanks artist, album, year and the stream
 * status text.
 */
package com.rendario.tyjfjy;

final class Audio293006ShowInfoTask implements Runnable {
    final Audio293006 audio;
    final AudioItem item;

    Audio293006ShowInfoTask(Audio293006 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // showingTrackInfo is already true by the time dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
