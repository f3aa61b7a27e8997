/*
 * Fills an Audio293009 screen's track-info fields from a lookup result for one fixed item, then
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo when there is one.
 */
package com.rendario.tyjfjy;

final class Audio293009TrackInfoCallback implements TrackInfoCallback
{
    Audio293009TrackInfoCallback( final Audio293009 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        this.owner.removeDialog( 3 );

        // The info request is done
        this.owner.infoTask = null;

        // Fill in the Track Info Window entries
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: the three tag fields become empty strings instead
        // of keeping another item's values.
        if ( trackInfo != null )
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;
        // pendingItem is cleared after the fields are filled. Audio293009ShowInfoTask clears it
        // before them.
        this.owner.pendingItem = null;
        this.owner.showDialog( 2 );
    }

    final AudioItem item;
    final Audio293009 owner;
}
