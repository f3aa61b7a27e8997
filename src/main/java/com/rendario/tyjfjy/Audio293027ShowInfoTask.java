package com.rendario.tyjfjy;

/**
 * Fallback for when no track info is available. It shows the item's own title and description with
 * the other fields blank.
 */
final class Audio293027ShowInfoTask implements Runnable {
final Audio293027 outer;
final AudioItem item;
Audio293027ShowInfoTask(Audio293027 paramAudio293027, AudioItem paramAudioItem) { outer = paramAudio293027; item = paramAudioItem; }
	@Override
	public final void run() {
    	// remove the dialog
    	outer.removeDialog(3);
        // clear the pending lookup
		outer.pendingTask = null;
		outer.trackInfoItem = null;
    	// fill in the track info with whatever data we have
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// ... and show the track info
		outer.showDialog(2);
	}
}
