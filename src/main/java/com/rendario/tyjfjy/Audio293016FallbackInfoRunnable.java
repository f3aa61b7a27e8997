package com.rendario.tyjfjy;

final class Audio293016FallbackInfoRunnable implements Runnable {

	final Audio293016 activity;
	final AudioItem item;

	Audio293016FallbackInfoRunnable(Audio293016 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's title and description with the other track-info fields empty. Unlike
		// the callback, this clears pendingItem before those fields and showingTrackInfo are set.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
