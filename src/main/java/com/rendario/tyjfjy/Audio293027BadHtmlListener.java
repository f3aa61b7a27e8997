package com.rendario.tyjfjy;

/*
 * Callbacks for fetching stream metadata
 */
final class Audio293027BadHtmlListener implements StreamInfoTask.ChoiceListener {
	final Audio293027 outer;
final AudioItem item;
Audio293027BadHtmlListener(Audio293027 paramAudio293027, AudioItem paramAudioItem) { outer = paramAudio293027; item = paramAudioItem; }
	  // fetch succeeded
    @Override
    public final void onLoaded(StreamMetadata result) {
  	  outer.showTrackInfo(item, result);
    }
    // fetch failed
    @Override
    public final void onError(String uri, int errorCode) {
  	  // Only codes -3 and -1 keep the stream's uri. Other errors are dropped here.
  	  if (errorCode == -3 || errorCode == -1) {
  		  // keep the uri for these error codes
  		  outer.lastBadHtml = uri;
  	  }
    }
}
