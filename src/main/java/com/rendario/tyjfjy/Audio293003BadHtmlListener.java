/*
 * Listener bound to one Audio293003 and one item, which sends loaded results on to the activity
 * and records some errors.
 */
package com.rendario.tyjfjy;

final class Audio293003BadHtmlListener implements StreamInfoTask.ChoiceListener {

    final Audio293003 this$0;
    final AudioItem val$item;

    Audio293003BadHtmlListener(Audio293003 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
    	// The item passed on is the one captured at construction, not whatever the activity holds
    	// now.
    	this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the html in lastBadHtml; other codes are ignored.
        switch (errorCode) {
        case -3: 
        case -1: 
        	this$0.lastBadHtml = html;
        	break;
        }
    }
}
