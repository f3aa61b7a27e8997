/*
 * Forwards a loaded stream result to Audio293011.showTrackInfo together with the item captured at
 * construction, and on error records the page in lastBadHtml, but only for the codes handled in
 * onError.
 */
package com.rendario.tyjfjy;

final class Audio293011BadHtmlListener implements StreamInfoTask.ChoiceListener {
    final Audio293011 outer;
    final AudioItem item;
    Audio293011BadHtmlListener(Audio293011 audio_293011, AudioItem audio_293009_audioitem) {
        outer = audio_293011;
        item = audio_293009_audioitem;
    }
    
    @Override
    public final void onLoaded(StreamMetadata result) {
        outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String webPage, int responseCode) {
        // Only response codes -3 and -1 keep the page in lastBadHtml; all other codes are ignored.
        switch(responseCode) {
        case -3:
        case -1:
            {
                outer.lastBadHtml = webPage;
            }
            break;
        }
    }
}
