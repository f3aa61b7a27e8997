package com.rendario.tyjfjy;

/**
 * Fallback that fills the same fields as the track-info callback with empty tags, keeping the
 * item's title and path. trackInfoReady is set before dialog 2 shows.
 */
final class Audio293019$18 implements Runnable
{
    final /* synthetic */ Audio293019 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio293019$18(final Audio293019 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio293019.access$5100(this.this$0);
        Audio293019.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        final Audio293019 activity = this.this$0;
        final String empty = "";
        this.this$0.trackYear = empty;
        activity.trackArtist = empty;
        this.this$0.trackAlbum = empty;
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$item.path;
        Audio293019.access$4900(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
