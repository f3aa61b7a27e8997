/*
 * Runnable that shows dialog 2 for one item using only that item's title and description. Artist,
 * album, year and stream status are all blanked.
 */
package com.rendario.tyjfjy;

final class Audio293008ShowInfoTask
    implements Runnable
{

    Audio293008ShowInfoTask(Audio293008 audio293008, AudioItem audioitem)
    {
        this$0 = audio293008;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        // Here trackItem is cleared before the fields are filled. Audio293008TrackInfoCallback
        // clears it only after filling them.
        this$0.trackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio293008 this$0;
    final AudioItem item;
}
