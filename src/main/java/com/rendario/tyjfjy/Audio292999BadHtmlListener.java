/*
 * Receives the outcome of a stream-info lookup for one audio item: a result goes to the activity's
 * showTrackInfo for that item, and some error codes store the returned html on the activity.
 */
package com.rendario.tyjfjy;

final class Audio292999BadHtmlListener implements StreamInfoTask.ChoiceListener {
    final Audio292999 outer;
    final AudioItem item;;

    Audio292999BadHtmlListener(Audio292999 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(StreamMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String html, int code) {
        // only codes -3 and -1 keep the returned html
        if (code != -3 && code != -1) {
            return;
        }
        this.outer.lastBadHtml = html;
    }
}
