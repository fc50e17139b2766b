package com.mivorio.dev546104.app980709;

/**
 * The cache switches read by the cache service and the audio screens. The app has no settings
 * screen for them, so both are on.
 */
public final class CachePreferences {
	/** Tracks may be downloaded into the cache */
	public static boolean isCacheEnabled() {
		// Fixed at true, so any branch that checks for a disabled cache never runs.
		return true;
	}

	/** Downloads left queued are started again when a screen reconciles its playlist */
	public static boolean isAutoDownloadEnabled() {
		// Fixed at true as well, so queued downloads are always started again.
		return true;
	}
}
