/*
 * Listener for one AudioItem's BadHtmlTask load. A result is passed with the item to the owner's
 * access$3100, and error codes -3 and -1 record the failing URL in owner.lastBad7Html, while other
 * codes are ignored.
 */
package com.rendario.tyjfjy;

final class TrackLoadListener implements BadHtmlTask.ChoiceListener {
    private final AudioItem item;
    private final Audio293023 owner;
    @Override
    public final void onLoadResult(LoadResult result) {
    	Audio293023.access$3100(owner, item, result);
    }
    @Override
    public final void onLoadError(String url, int err) {
    	// Only these two error codes remember the failing URL.
    	if (err == -3 || err == -1) {
    		owner.lastBad7Html = url;
    	}
    }
    TrackLoadListener(Audio293023 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
}
