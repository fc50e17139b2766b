package com.mivorio.dev546104.app980709;

/**
 * The tags of a track shown in the track-info dialog.
 */
final class TrackDetails {
    /**
     * Fields never set stay null, so readers must allow for them.
     */
    String artist;
    String album;
    String year;
}
