/*
 * Passes the stream metadata fetched for one item to the activity's showTrackInfo; on an error it
 * only records the returned HTML.
 */
package com.rendario.tyjfjy;

final class Audio293016FetchListener implements StreamInfoTask.ChoiceListener {
	Audio293016FetchListener(Audio293016 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		activity.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String html, int id) {
		// Only codes -3 and -1 keep the HTML; others are ignored.
		switch (id) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final Audio293016 activity;
	final AudioItem item;
}
