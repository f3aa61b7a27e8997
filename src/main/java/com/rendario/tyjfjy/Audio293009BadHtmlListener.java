/*
 * Passes the outcome of a stream-info lookup for one fixed AudioItem to an Audio293009 screen.
 * Loaded metadata goes to showTrackInfo with that item; an error may keep its string in
 * lastBadHtml.
 */
package com.rendario.tyjfjy;

final class Audio293009BadHtmlListener implements StreamInfoTask.ChoiceListener
{
    Audio293009BadHtmlListener( final Audio293009 owner, final AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded( final StreamMetadata loadResult )
    {
        this.owner.showTrackInfo( this.item, loadResult );
    }

    @Override
    public final void onError( final String html, final int error )
    {
        switch ( error )
        {
            // The two cases fall through to a single assignment, so -3 and -1 are handled the same
            // way.
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                break;
            // Any other code leaves lastBadHtml as it was.
            default:
                // Nothing to do
        }
    }

    final AudioItem item;
    final Audio293009 owner;
}
