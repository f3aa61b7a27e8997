/*
 * Passes the outcome of a stream-info lookup for one fixed AudioItem to an Audio293006 screen.
 * Loaded metadata goes to showTrackInfoDialogLater; an error may store its string in lastBadUrl.
 */
package com.rendario.tyjfjy;

final class Audio293006BadHtmlListener implements StreamInfoTask.ChoiceListener {
    final Audio293006 this$0;
    final AudioItem item;

    Audio293006BadHtmlListener(Audio293006 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int which) {
        // For any other code it returns early, and an earlier lastBadUrl stays as it was.
        if ((which != -3) && (which != -1)) {
            return;
        }
        this$0.lastBadUrl = url;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        this$0.showTrackInfoDialogLater(item,
                result);
    }
}
