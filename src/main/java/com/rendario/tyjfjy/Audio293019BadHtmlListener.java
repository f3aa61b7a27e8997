package com.rendario.tyjfjy;

/**
 * Stream metadata listener for one AudioItem. The result is forwarded with the item captured
 * when the listener was created.
 */
final class Audio293019BadHtmlListener implements StreamInfoTask.ChoiceListener
{
    final /* synthetic */ Audio293019 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio293019BadHtmlListener(final Audio293019 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final StreamMetadata loadResult) {
        this.this$0.showTrackInfoDialog(this.val$item, loadResult);
    }

    @Override
    public final void onError(final String choice, final int which) {
        // -3 and -1 are the codes for a page that is no status page or cannot be read
        if (which == -3 || which == -1) {
            // Any other code leaves the earlier lastBadHtml unchanged.
            this.this$0.lastBadHtml = choice;
        }
    }
}
