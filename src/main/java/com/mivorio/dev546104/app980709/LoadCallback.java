package com.mivorio.dev546104.app980709;

/**
 * Receives the loaded details of a track; null when there are none.
 */
interface LoadCallback {
    /**
     * Null stands for no details, so every implementation must handle it.
     */
    void onLoaded(TrackDetails details);
}
