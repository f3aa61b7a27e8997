/*
 * Takes a lookup result for one item and clears the owner's lookup state. It fills the track info
 * fields from the item and from any result, then shows dialog 2.
 */
package com.rendario.tyjfjy;

final class Audio293034TrackInfoCallback implements TrackInfoCallback {
	final Audio293034 this$0;
	final AudioItem val$a;

	Audio293034TrackInfoCallback(Audio293034 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
		// blank instead of null.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$a.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.updateTrackInfoText();
		this.this$0.showingTrackInfo = true;
		// Here the dialog is refreshed after every field is set, whereas Audio293034ShowInfoTask
		// refreshes it before setting them.
		this.this$0.refreshTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
