package com.mivorio.dev546104.app980709;

/**
 * How the audio service plays a track; the screens pass its ordinal as the player type extra.
 */
public enum PlayerType {
    /** Android's MediaPlayer, which plays both files and streams. */
    STREAM
}
