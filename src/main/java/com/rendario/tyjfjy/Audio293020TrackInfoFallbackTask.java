package com.rendario.tyjfjy;

/**
 * Removes dialog 3 and shows dialog 2 with only the item's
 * title and description; the other track info fields are
 * left empty.
 */
final class Audio293020TrackInfoFallbackTask implements Runnable {
	
	final Audio293020 activity;
	final AudioItem item;
	
	Audio293020TrackInfoFallbackTask(Audio293020 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Artist, album, year and shoutcast are always empty here; only the title and description come
	 * from the item.
	 */
	public final void run() {
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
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
