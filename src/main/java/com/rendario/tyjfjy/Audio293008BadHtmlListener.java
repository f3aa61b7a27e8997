/*
 * Passes the outcome of a stream-info lookup for one fixed AudioItem to an Audio293008 screen.
 * Loaded metadata goes to showTrackInfo; an error may keep its string in lastBadHtml.
 */
package com.rendario.tyjfjy;

final class Audio293008BadHtmlListener implements StreamInfoTask.ChoiceListener
{

    Audio293008BadHtmlListener(Audio293008 audio293008, AudioItem audioitem)
    {
        this$0 = audio293008;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata s)
    {
        // The item passed is the one captured in the constructor, not one read back from the
        // screen.
        this$0.showTrackInfo(item, s);
    }

    @Override
    public final void onError(String s, int i)
    {
        // the page is kept only for result codes -3 and -1
        if(i != -3 && i != -1)
        {
            return;
        }
        this$0.lastBadHtml = s;
    }

    final Audio293008 this$0;
    final AudioItem item;
}
