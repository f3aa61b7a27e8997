/*
 * Stream-info callback for one item. On success it hands the metadata to the activity's
 * showTrackInfo; on error it may keep the returned HTML in lastBadHtml.
 */
package com.rendario.tyjfjy;

import com.rendario.tyjfjy.StreamInfoTask.ChoiceListener;

final class TrackChoiceListener implements ChoiceListener {
	final Audio293001 activity;
	final AudioItem item;

	TrackChoiceListener(Audio293001 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// only these two error codes keep the received page
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}
}
