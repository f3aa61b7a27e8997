package com.rendario.tyjfjy;

import android.content.Context;

/** The app's player settings, kept in its default shared preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
