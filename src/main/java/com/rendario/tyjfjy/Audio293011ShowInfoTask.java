/*
 * Runnable that shows dialog 2 for an item with no fetched tags: title and description come from
 * the item, the other text fields become empty strings, and trackInfoTask and pendingItem are
 * cleared.
 */
package com.rendario.tyjfjy;

final class Audio293011ShowInfoTask implements Runnable {
    final Audio293011 outer;
    final AudioItem item;
    Audio293011ShowInfoTask(Audio293011 audio_293011, AudioItem audio_293009_audioitem) {
        outer = audio_293011;
        item = audio_293009_audioitem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so dialog 2 opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
