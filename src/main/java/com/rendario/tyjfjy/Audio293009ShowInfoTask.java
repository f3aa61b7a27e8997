package com.rendario.tyjfjy;

final class Audio293009ShowInfoTask implements Runnable
{
    Audio293009ShowInfoTask( final Audio293009 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 using only the item's own title and description. Unlike the
        // TrackInfoCallback path, pendingItem is cleared before the fields are set.
        this.owner.removeDialog( 3 );

        // Fill in the Track Info Window entries
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }

    final AudioItem item;
    final Audio293009 owner;
}
