/*
 * Fills an Audio293019 screen's track-info fields from a lookup result for one fixed item, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are empty strings when it is null. The screen's infoTask is dropped
 * first, and pendingTrack is dropped last.
 */
package com.rendario.tyjfjy;

final class Audio293019TrackInfoCallback implements TrackInfoCallback
{
    final /* synthetic */ Audio293019 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio293019TrackInfoCallback(final Audio293019 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // activity and this$0 are the same screen, so the three writes just blank year, artist
            // and album; their order makes no difference.
            final Audio293019 activity = this.this$0;
            final String empty = "";
            this.this$0.trackInfoYear = empty;
            activity.trackInfoArtist = empty;
            this.this$0.trackInfoAlbum = empty;
        }
        // The stream status text is always cleared, whether or not track info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // pendingTrack is cleared after the fields are set. Audio293019ShowInfoTask clears it
        // before them.
        this.this$0.pendingTrack = null;
        this.this$0.showDialog(2);
    }
}
