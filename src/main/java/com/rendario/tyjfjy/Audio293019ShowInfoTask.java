package com.rendario.tyjfjy;

/**
 * Fallback that fills the same fields as the track-info callback with empty tags, keeping the
 * item's title and description. showingTrackInfo is set before dialog 2 shows.
 */
final class Audio293019ShowInfoTask implements Runnable
{
    final /* synthetic */ Audio293019 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio293019ShowInfoTask(final Audio293019 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        final Audio293019 activity = this.this$0;
        final String empty = "";
        this.this$0.trackInfoYear = empty;
        activity.trackInfoArtist = empty;
        this.this$0.trackInfoAlbum = empty;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
