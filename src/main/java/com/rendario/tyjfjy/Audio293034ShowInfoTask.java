/*
 * Runnable that shows the item's own title and description in the owner's dialog 2 after closing
 * dialog 3. The artist, album, year and shoutcast fields are left empty.
 */
package com.rendario.tyjfjy;

final class Audio293034ShowInfoTask implements Runnable {
	final Audio293034 this$0;
	final AudioItem val$a;

	Audio293034ShowInfoTask(Audio293034 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Clearing and refreshing come before the fields below are set, so neither can overwrite
		// the item's values.
		this.this$0.clearTrackInfo();
		this.this$0.refreshTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		// Runs after the fields are set, so it sees the item's title and description rather than
		// the cleared values.
		this.this$0.updateTrackInfoText();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
