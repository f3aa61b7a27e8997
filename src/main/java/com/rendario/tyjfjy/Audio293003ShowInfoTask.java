package com.rendario.tyjfjy;

final class Audio293003ShowInfoTask implements Runnable {

    final Audio293003 this$0;
    final AudioItem val$item;

    Audio293003ShowInfoTask(Audio293003 activity, AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
    	// Gives the same result as a null info in the callback: only the title and description
    	// come from the item. Here pendingItem is cleared before the fields are set.
    	this$0.removeDialog(3);
    	this$0.infoTask = null;
    	this$0.pendingItem = null;
    	this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
    	this$0.trackInfoScrollY = 0;
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
    }
}
