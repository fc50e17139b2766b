package com.mivorio.dev546104.app980709;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player the user chose; STREAM when none (or an unknown one) is stored. */
    public static PlayerType getPlayerType(Context context) {
        // "<package>_preferences" in MODE_PRIVATE is the default preferences file, the same one
        // getDefaultSharedPreferences uses.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A loop rather than valueOf, so an unknown stored name falls back instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
