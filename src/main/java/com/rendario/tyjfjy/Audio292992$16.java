package com.rendario.tyjfjy;

/**
 * Listener that passes the finished playlist result for item back to the activity.
 */
final class Audio292992$16 implements com.rendario.tyjfjy.BadHtmlTask.ChoiceListener {
    final com.rendario.tyjfjy.Audio292992 audio;
    final com.rendario.tyjfjy.AudioItem item;
    
    Audio292992$16(com.rendario.tyjfjy.Audio292992 a, com.rendario.tyjfjy.AudioItem item) {
        super();
        this.audio = a;
        this.item = item;
    }
    
    @Override
    public final void onPlaylistReady(com.rendario.tyjfjy.LoadResult result) {
        com.rendario.tyjfjy.Audio292992.access$3100(audio, item, result);
    }
    
    @Override
    public final void onStatus(String url, int error) {
        // Only codes -1 and -3 store the url in errorUrl; every other code is ignored.
        switch (error) {
            case -3:
            case -1: {
                audio.errorUrl = url;
                break;
            }
        }
    }
}
