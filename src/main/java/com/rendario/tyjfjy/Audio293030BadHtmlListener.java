package com.rendario.tyjfjy;

/**
 * {@link StreamInfoTask.ChoiceListener} that forwards the results for an
 * {@link AudioItem} to the owning activity.
 */
final class Audio293030BadHtmlListener implements StreamInfoTask.ChoiceListener {
    final Audio293030 owner;
    final AudioItem item;

    Audio293030BadHtmlListener(Audio293030 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(StreamMetadata result) {
        // The item is passed on so the owner knows which track the result belongs to.
        owner.showTrackInfo(item, result);
    }

    /**
     * Other status codes are ignored, so lastBadHtml keeps whatever an earlier call stored.
     */
    @Override
    public void onError(String badHtml, int statusCode) {
        // the text is kept only for error codes -3 and -1
        if (statusCode == -3
                || statusCode == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
