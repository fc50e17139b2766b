package com.mivorio.dev546104.app980709;

/**
 * Where a playlist manager is in its work. The managers store the name in shared preferences and
 * send it in their broadcasts; readers parse it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    /**
     * A stored name missing from this enum makes valueOf throw IllegalArgumentException.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
