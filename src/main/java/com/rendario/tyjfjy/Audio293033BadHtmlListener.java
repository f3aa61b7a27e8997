/*
 * Passes loaded stream metadata to the owner for display; certain error statuses store the
 * returned content on the owner instead.
 */
package com.rendario.tyjfjy;

final class TrackInfoChoiceListener implements StreamInfoTask.ChoiceListener {
	final Audio293033 owner;
	final AudioItem item;

	TrackInfoChoiceListener(Audio293033 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String content, int status) {
		// Other error statuses are ignored.
		if ((status == -3) || (status == -1)) {
			owner.lastBadHtml = content;
		}
	}
}
