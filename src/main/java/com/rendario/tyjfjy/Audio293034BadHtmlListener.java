/*
 * Listener for a BadHtmlTask fetch about one item: fetched metadata goes to the owner's track-info
 * display for that item, while some errors keep the returned HTML on the owner.
 */
package com.rendario.tyjfjy;

final class Audio293034BadHtmlListener implements BadHtmlTask.FetchListener {
	final Audio293034 this$0;
	final AudioItem val$a;

	Audio293034BadHtmlListener(Audio293034 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onFetched(StreamMetadata metadata) {
		this.this$0.showTrackInfo(this.val$a, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if (code == -3 || code == -1) {
			this.this$0.lastBadHtml = html;
		}

	}
}
