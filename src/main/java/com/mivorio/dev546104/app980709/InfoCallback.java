package com.mivorio.dev546104.app980709;

/**
 * Receives the result of an {@link InfoTask} on the main thread.
 */
interface InfoCallback {
    /**
     * Runs on the main thread. InfoTask never passes null here.
     */
    void onTrackInfo(TrackInfo info);

    /**
     * Called instead of onTrackInfo when no info could be had; by default it hands on the empty
     * info.
     */
    default void onFailure() {
        onTrackInfo(TrackInfo.empty());
    }
}
