package com.rendario.tyjfjy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the screens would show content ads from (contentAdLayout). No ad
 * network is reachable here, so no ad is loaded and the layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill the layout with a content ad; there is none to show. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would let the next screen load a fresh ad; there is no ad state to clear. */
    public static void reset() {
    }
}
