package com.rendario.tyjfjy;

/**
 * Dialog listener for one AudioItem. The load result is forwarded together with the item captured
 * when the listener was created.
 */
final class Audio293019$16 implements BadHtmlTask.ChoiceListener
{
    final /* synthetic */ Audio293019 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio293019$16(final Audio293019 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        Audio293019.access$3100(this.this$0, this.val$item, loadResult);
    }

    @Override
    public final void onChoice(final String choice, final int which) {
        // -3 and -1 are the neutral and positive dialog buttons
        if (which == -3 || which == -1) {
            // Any other button value leaves the earlier selection unchanged.
            this.this$0.selectedChoice = choice;
        }
    }
}
