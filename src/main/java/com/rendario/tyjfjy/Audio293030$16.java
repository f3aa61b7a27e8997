package com.rendario.tyjfjy;

/**
 * {@link BadHtmlTask.ChoiceListener} that forwards the results for an
 * {@link AudioItem} to the owning activity.
 */
final class TrackChoiceListener implements BadHtmlTask.ChoiceListener {
    final Audio293030 owner;
    final AudioItem item;

    TrackChoiceListener(Audio293030 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoadResult(LoadResult result) {
        // The item is passed on so the owner knows which track the result belongs to.
        owner.trackChoiceOnLoadResult(item, result);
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
