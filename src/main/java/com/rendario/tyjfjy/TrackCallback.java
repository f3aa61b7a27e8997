package com.rendario.tyjfjy;

/**
 * Passes stream metadata for one item to its owner and keeps the uri only for some errors.
 */
final class TrackCallback implements StreamInfoTask.ChoiceListener {
	
	final Audio293028 owner;
	final AudioItem item;
	
	TrackCallback(Audio293028 audio293028, AudioItem audioItem) {
		owner = audio293028;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int where) {
		// Keep the stream's uri only for error codes -3 and -1
		if ((where == -3) || (where == -1)) {
			owner.lastBad7Html = uri;
		}
	}
}
