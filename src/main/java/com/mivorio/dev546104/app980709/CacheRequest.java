package com.mivorio.dev546104.app980709;

import android.app.PendingIntent;

/**
 * The requests a cache of downloaded tracks answers
 */
public interface CacheRequest {
	/**
	 * Told whenever the state of a cached item changes
	 */
	interface StatusCallback {
		/**
		 * AudioCacheUpdater sets DOWNLOADED together with setDownloaded(true), so a listener may
		 * see more than one change for a single download.
		 */
		void onStatusChanged(String key, CacheItem.DownloadState status);
	}

	void setProgress(String key, int progress);

	void setProgress(String key, int progress, CacheItem.DownloadState status);

	void setState(String key, CacheItem.DownloadState state);

	/**
	 * A CacheItem records this as pinned, which is true once its file has been downloaded.
	 */
	void setDownloaded(String key, boolean isDownloaded);

	/**
	 * Download a file into the cache
	 * @param uri the address of the file
	 * @param reload true to download again even if the file is already cached
	 * @param openAfterDownload true to run intent once the file is downloaded
	 * @param intent what to run after the download, or null
	 * @return true if the file is cached, being downloaded or queued
	 */
	boolean download(String uri, boolean reload, boolean openAfterDownload, PendingIntent intent);

	String getCacheDirectory();

	/**
	 * Merge the items of a stored cache into the current one and delete the stored cache
	 */
	void mergeCache(String cacheKey);

	/**
	 * Make the cache stored under cacheKey the current one, loading it if needed
	 */
	void setCurrentCache(String cacheKey);
}
