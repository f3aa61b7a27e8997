/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description, after
 * dismissing dialog 3 and dropping the activity's metadataTask.
 */
package com.rendario.tyjfjy;

final class Audio292999ShowInfoTask implements Runnable {
    final Audio292999 outer;;
    final AudioItem item;

    Audio292999ShowInfoTask(Audio292999 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        // Cleared before the fields below are assigned.
        this.outer.trackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier item carries
        // over.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll resets to 0 so the dialog opens at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
