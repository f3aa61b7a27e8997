/*
 * Routes a stream-info result for one item back to the owner: loaded metadata opens its track-info
 * dialog, and an error keeps the returned HTML only for statuses -1 and -3.
 */
package com.rendario.tyjfjy;

final class DownloadCallback implements StreamInfoTask.ChoiceListener {
    final Audio293029 owner;
    final AudioItem item;

    DownloadCallback(Audio293029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        owner.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -1 || status == -3) {
            owner.lastBadHtml = html;
        }
    }
}
