package com.rendario.tyjfjy;

/**
 * Passes stream metadata for one item to its owner and keeps only some error messages.
 */
final class TrackCallback implements StreamMetadataReader.ChoiceListener {
	
	final Audio293028 owner;
	final AudioItem item;
	
	TrackCallback(Audio293028 audio293028, AudioItem audioItem) {
		owner = audio293028;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String msg, int where) {
		// Keep the message only for error codes -3 and -1
		if ((where == -3) || (where == -1)) {
			owner.lastBad7Html = msg;
		}
	}
}
