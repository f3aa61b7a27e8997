/*
 * Receives fetched track info for one AudioItem and shows it: closes dialog 3, calls
 * clearTrackInfoUrl, fills the owner's fields with the item's title and description plus the
 * info's artist, album and year, formats them, and replaces the track-info dialog with dialog 2.
 */
package com.rendario.tyjfjy;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
  private Audio293014 owner;

  private AudioItem item;

  TrackInfoReadyCallback(Audio293014 ownerActivity, AudioItem audioItem)
  {
      owner = ownerActivity;
      item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
      owner.removeDialog(3);
      owner.clearTrackInfoUrl();

      owner.trackInfoTitle = item.title;
      // A null trackInfo sets artist, album and year to empty strings instead of keeping the
      // previous track's values.
      if (trackInfo != null)
      {
          owner.trackInfoArtist = trackInfo.artist;
          owner.trackInfoAlbum = trackInfo.album;
          owner.trackInfoYear = trackInfo.year;
      }
      else
      {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      owner.formatTrackTextInfo();

      owner.showingTrackInfo = true;

      owner.removeTrackInfoDialog();
      owner.showDialog(2);
  }
}
