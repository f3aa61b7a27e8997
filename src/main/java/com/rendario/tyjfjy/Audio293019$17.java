package com.rendario.tyjfjy;

/**
 * Track-info callback for one item. A null TrackInfo leaves artist, album and year as empty
 * strings rather than null.
 */
final class Audio293019$17 implements TrackInfoCallback
{
    final /* synthetic */ Audio293019 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio293019$17(final Audio293019 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio293019.access$5100(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            final Audio293019 activity = this.this$0;
            final String empty = "";
            this.this$0.trackYear = empty;
            activity.trackArtist = empty;
            this.this$0.trackAlbum = empty;
        }
        // The comment is always cleared, whether or not track info was found.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        Audio293019.access$4900(this.this$0);
        // Set only after every track field has been assigned, and before dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        Audio293019.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
