package com.rendario.tyjfjy;

import android.content.Context;

/**
 * The label that a generic share text names when no track is described: the app's own label,
 * kept as a resource id.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppLabel(Context context, int labelRes) {
        return labelRes != 0 ? context.getString(labelRes) :
                String.valueOf(context.getApplicationInfo().nonLocalizedLabel);
    }
}
