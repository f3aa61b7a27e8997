/*
 * Fills an Audio293006 screen's track-info fields from the result of a lookup for one fixed item,
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or are empty strings when it is null; the stream status text is always
 * blanked.
 */
package com.rendario.tyjfjy;

final class Audio293006TrackInfoCallback implements TrackInfoCallback {
    final Audio293006 this$0;
    final AudioItem item;

    Audio293006TrackInfoCallback(Audio293006 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // The lookup is finished, so the screen's reference to its task is dropped.
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }
}
