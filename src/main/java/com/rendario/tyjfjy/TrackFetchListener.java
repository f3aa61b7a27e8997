/*
 * Hands a BadHtmlTask fetch for one AudioItem back to its Audio293014 owner: a result goes to
 * onFetchCompleted together with that item, while an error can at most update the owner's
 * lastBadHtml.
 */
package com.rendario.tyjfjy;

final class TrackFetchListener implements BadHtmlTask.FetchListener
{
  private Audio293014 owner;

  private AudioItem item;

  TrackFetchListener(Audio293014 ownerActivity, AudioItem audioItem)
  {
      owner = ownerActivity;
      item = audioItem;
  }

  @Override
  public final void onFetched(LoadResult result)
  {
      owner.onFetchCompleted(item, result);
  }

  @Override
  public final void onError(String message, int loadingError)
  {
      // only codes -3 and -1 keep the message
      if (loadingError == -3 || loadingError == -1)
          owner.lastBadHtml = message;
  }
}
