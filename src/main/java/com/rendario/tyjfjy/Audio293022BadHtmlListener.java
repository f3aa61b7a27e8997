package com.rendario.tyjfjy;

final class Audio293022BadHtmlListener
		implements StreamInfoTask.ChoiceListener
{
	final Audio293022					owner;
	final AudioItem						item;

	Audio293022BadHtmlListener(Audio293022 this$0, AudioItem p_item)
	{
		super();
		owner = this$0;
		item = p_item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Keeps the stream's uri only for error codes -3 and -1. Any other failure is ignored
		// here.
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		}
		owner.lastBadHtml = html;
	}
}
