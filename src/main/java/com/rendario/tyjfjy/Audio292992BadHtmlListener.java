/*
 * Handles the result of a stream-info lookup for an Audio292992 screen, tied to one AudioItem.
 * Loaded StreamMetadata goes to the screen's showTrackInfo together with that item. An error may
 * store the string passed with it in the screen's lastBadHtml field.
 */
package com.rendario.tyjfjy;

final class Audio292992BadHtmlListener implements com.rendario.tyjfjy.StreamInfoTask.ChoiceListener {
    final com.rendario.tyjfjy.Audio292992 audio;
    /**
     * Set once in the constructor, so every result is shown for the item the listener was built
     * with.
     */
    final com.rendario.tyjfjy.AudioItem item;
    
    Audio292992BadHtmlListener(com.rendario.tyjfjy.Audio292992 a, com.rendario.tyjfjy.AudioItem item) {
        super();
        this.audio = a;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(com.rendario.tyjfjy.StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int error) {
        // Only codes -1 and -3 store the url in lastBadHtml; every other code is ignored.
        switch (error) {
            case -3:
            case -1: {
                audio.lastBadHtml = url;
                break;
            }
        }
    }
}
