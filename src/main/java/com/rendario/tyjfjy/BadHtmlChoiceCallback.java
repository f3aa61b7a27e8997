/*
 * Passes the results of a BadHtmlTask load for one selected audio item to the owning Audio293031:
 * each load result goes to its display method, and text content is stored on the owner only for
 * certain result codes.
 */
package com.rendario.tyjfjy;

final class BadHtmlChoiceCallback implements BadHtmlTask.ChoiceListener
{
private final Audio293031 owner;
private final AudioItem selectedAudioItem;

BadHtmlChoiceCallback(final Audio293031 owner, final AudioItem selectedAudioItem)
{
    this.owner = owner;
    this.selectedAudioItem = selectedAudioItem;
}

@Override
public final void onLoadResult(final LoadResult storeBadHtmlResult) {
    this.owner.displayLastBadHtmlResults(this.selectedAudioItem, storeBadHtmlResult);
}

@Override
public final void onContent(final String content, final int loadResult) {
    // Only the content of the results -3 and -1 is kept
    if (loadResult != -3 && loadResult != -1) {
        return;
    }
    // Content with any other code is dropped here, so lastBadHtml keeps whatever it held before.
    this.owner.lastBadHtml = content;
}
}
