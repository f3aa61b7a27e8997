package com.rendario.tyjfjy;

/**
 * Listener that shows the track info for an item once its
 * result arrives, and keeps the uri of error codes -3
 * and -1 on the activity.
 */
final class BadHtmlChoiceListener implements StreamInfoTask.ChoiceListener {

	final Audio293020 activity;
	final AudioItem item;
	
	BadHtmlChoiceListener(Audio293020 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int id) {
		// Only codes -3 and -1 keep their uri; other error codes are dropped.
		if (id == -3 
				|| id == -1)
			activity.lastBad7Html = message;
	}
}
