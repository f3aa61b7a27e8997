package com.rendario.tyjfjy;

final class TrackInfoFetchListener implements StreamInfoTask.ChoiceListener
{
    final AudioItem item;

    TrackInfoFetchListener(Audio293025 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int resultCode)
    {
        // Only result codes -3 and -1 keep the stream's uri in lastBadHtml; other errors discard
        // it.
        if (resultCode == -3 || resultCode == -1)
            activity.lastBadHtml = uri;
    }

    final Audio293025 activity;
}
