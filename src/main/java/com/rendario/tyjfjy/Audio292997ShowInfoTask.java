/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description, after
 * dismissing dialog 3 and dropping the activity's trackInfoTask.
 */
package com.rendario.tyjfjy;

final class Audio292997ShowInfoTask implements Runnable {
    final Audio292997 outer;;
    final AudioItem item;

    Audio292997ShowInfoTask(Audio292997 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // Cleared before the fields below are assigned.
        this.outer.pendingTrackItem = null;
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
