package com.mivorio.dev546104.app980709;

/**
 * The status of a live stream as its server's status page reports it, or the tags of a track.
 * The shared empty instance stands for "no info": callers compare against it by identity.
 */
final class TrackInfo {
    /**
     * One shared mutable instance. Writing to it would change every "no info" result.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero when the stream is up. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as "", not null, so an untouched instance returns an empty title.
     */
    String streamTitle = "";

    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
