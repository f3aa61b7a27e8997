/*
 * Fills an Audio293011 screen's track-info fields from a lookup result for one fixed item, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are empty strings when it is null.
 */
package com.rendario.tyjfjy;

final class Audio293011TrackInfoCallback implements TrackInfoCallback {
    final Audio293011 outer;
    final AudioItem item;
    Audio293011TrackInfoCallback(Audio293011 audio_293011, AudioItem audio_293009_audioitem) {
        outer = audio_293011;
        item = audio_293009_audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // The lookup has answered, so the screen's trackInfoTask reference is dropped.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // pendingItem is cleared only after all fields are set and just before dialog 2 is
        // requested.
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
