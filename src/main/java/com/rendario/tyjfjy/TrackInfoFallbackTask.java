/*
 * Runnable that shows track info built only from the AudioItem: it closes dialog 3 and the
 * track-info dialog, sets the title and description from the item, blanks the other fields,
 * formats them and shows dialog 2.
 */
package com.rendario.tyjfjy;

final class TrackInfoFallbackTask implements Runnable
{
  private Audio293014 owner;

  private AudioItem item;

  TrackInfoFallbackTask(Audio293014 ownerActivity, AudioItem audioItem)
  {
      owner = ownerActivity;
      item = audioItem;
  }

  @Override
  public final void run()
  {
      owner.removeDialog(3);
      owner.clearTrackInfoUrl();
      owner.removeTrackInfoDialog();

      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      owner.formatTrackTextInfo();

      owner.showingTrackInfo = true;

      owner.showDialog(2);
  }
}
