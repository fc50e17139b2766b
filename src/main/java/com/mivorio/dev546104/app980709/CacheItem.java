package com.mivorio.dev546104.app980709;

/**
 * The cache record of one track: where its file is, whether the file has been downloaded, and the
 * track's download or playback state.
 */
public class CacheItem {
	public enum DownloadState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		PAUSED,
		STOPPED,
		STREAMING
	}

	/** Full path of the cached file, or "" if none has been assigned */
	public String path = "";
	/** true once the file at path has been downloaded */
	public boolean pinned;
	public DownloadState state = DownloadState.NONE;
	public int progress;

	/**
	 * An item that stands for a track the cache knows nothing about
	 */
	public static CacheItem empty() {
		// A new item is made on each call, so a caller may change it without affecting anyone
		// else.
		return new CacheItem();
	}

	/**
	 * Every field is a primitive, an enum or a String, so the copy shares nothing that can change.
	 */
	CacheItem copy() {
		final CacheItem item = new CacheItem();
		item.path = path;
		item.pinned = pinned;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
