package com.mivorio.dev546104.app980709;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache service is a background service that manages files and their state (downloaded/not downloaded).
 * The service will load and save caches as necessary
 */
public class AudioCacheService extends Service implements CacheRequest {
	private String currentKey = "";
	private String queuedKey = "";
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private String savingName;
	private String loadingName;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private Set<String> pendingDownloads;
	private int activeDownloads;
	private Notification.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private StatusCallback statusCallback;

	android.support.v4.content.LocalBroadcastManager broadcastManager;

	private void startForegroundNotification(Notification notification) {
		// We're starting a new download so indicate that we have another one in progress
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Set the downloaded state for the specified file in the cache stored in the specified cache file
    private void markDownloaded(String cacheFileName, String key, String path, Intent intent) {
        // An update is sent only when the cache file name, item key and path are all non-empty.
        // Otherwise the result for the other cache is dropped.
        if ((cacheFileName != null) && !cacheFileName.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
            final Intent i = new Intent("com.mivorio.dev546104.app980709.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The downloader's extras are copied first, so the explicit values set below take
                // precedence.
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.mivorio.dev546104.app980709.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            i.putExtra("com.mivorio.dev546104.app980709.extra.KEY", key);
            i.putExtra("com.mivorio.dev546104.app980709.extra.PATH", path);
            // Start the foreground service to save the update
            startForegroundService(i);
        }
    }

    static int defaultCacheSize() {
		// Maximum number of items in a new cache map.
		return 1024; // default item limit
	}

	/**
	 * Holds cache data by filename
	 */
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Store a cache object in memory
	 * @param key the key to use for the cache
	 * @param cacheMap the cache object to store
	 */
	public static void putCache(String key, AudioCacheMap cacheMap) {
		if ((key == null) || (key.length() <= 0)) {
			return;
		}
		// The static map is created lazily and is a ConcurrentHashMap, because saver and loader
		// services read it by name. A null cacheMap removes the entry. An empty or null key is
		// ignored.
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches != null) {
			if (cacheMap != null) {
				caches.put(key, cacheMap);
			} else {
				caches.remove(key);
			}
		}
	}

	/**
	 * Retrieve a cache from memory
	 * @param key the key to locate the cache file
	 * @return The cache or null if none is available
	 */
	public static AudioCacheMap getCache(String key) {
		// Returns null for an empty key or before any cache has been stored.
		if ((key == null) || (key.length() <= 0) || (caches == null)) {
			return null;
		}
		return caches.get(key);
	}

	/**
	 * Marks a cache key as having no saved data
	 * @param context the caller's context
	 * @param key the key to mark
	 */
	private static void markNotFound(Context context, String key) {
		// Not-found marks are stored under the "notfound_" prefix in the service's private
		// preferences and are never cleared here.
		if ((key == null) || (key.length() <= 0)) {
			return;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + key, true);
				editor.apply();
			}
		}
	}

	/**
	 * Test whether a cache key is in the not found list
	 * @param context our application context
	 * @param key the key to check
	 * @return true if our key is in the not found list
	 */
	private static boolean isNotFound(Context context, String key) {
		if ((key == null) || (key.length() <= 0)) {
			return false;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sharedPreferences != null) {
			return sharedPreferences.getBoolean("notfound_" + key, false);
		}
		return false;
	}

    /**
     * A failed delete from the map is broadcast as an error that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean status) {
            if (status) {
                // Notify registered callbacks that the file has been deleted
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
	/**
	 * statusCallback is not set here. onCreate and switchCache attach statusListener.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Save cache data to persistent storage
	 * @param key the key to the cache to store
	 * @param cacheMap the cache object to store
	 */
	private void saveCache(String key, AudioCacheMap cacheMap) {
		if ((key == null) || (key.length() <= 0)) {
			return;
		}
		if (cacheMap == null) {
			return;
		}
		// Only one save per cache name may be in flight. A second request for the same name is
		// dropped until the saver reports SAVED, CANCELLED or ERROR, and each of those clears
		// savingName.
		if (key.equals(savingName)) {
			return;
		}
		final Intent i = new Intent(this, AudioCacheSaver.class);
		// The map is published in the static map before the saver starts, so the saver service can
		// find it by the file name passed in the extra.
		AudioCacheService.putCache(key, cacheMap);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILENAME", key);
		savingName = key;
		saveStartTime = System.currentTimeMillis();
		// Start the saver as a foreground service
		startForegroundService(i);
	}

	/**
	 * Release the current cache and switch to a different one
	 * @param cacheKey the key to use the switch caches
	 * @param keepAll true to copy all items from old cache to new one
	 */
	private void switchCache(String cacheKey, boolean keepAll) {
		final AudioCacheMap newCache = AudioCacheService.getCache(cacheKey);

		// If the cache is not yet in memory, a fresh map becomes current at once and the stored
		// data is loaded in the background. Until LOADED arrives, callers see only the items kept
		// from the old map (with keepAll) for this key.
		if (newCache == null) {
			final AudioCacheMap oldCache = cacheMap;
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusCallback = statusListener;
			if (keepAll && (oldCache != null)) {
				cacheMap.mergeFrom(oldCache);
			}
			AudioCacheService.putCache(cacheKey, cacheMap);
			// Load the cache from persistent storage
			startLoad(cacheKey);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusCallback = statusListener;
			// With keepAll, items gathered in the old map are merged into the cache being switched
			// to, so they are not lost. Merging a map into itself is skipped.
			if (keepAll && (cacheMap != null) && (newCache != cacheMap)) {
				newCache.mergeFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		// currentKey is set even when a load is still pending, so the LOADED broadcast for this
		// key is recognised as the current cache.
		currentKey = cacheKey;
	}

	private boolean removeCached(String cacheKey) {
		if ((cacheKey == null) || (cacheKey.length() <= 0)) {
			return false;
		}
		// The current cache is never merged away and deleted. Removal is allowed only for a
		// secondary cache that a merge request has loaded.
		if (cacheKey.equals(currentKey)) {
			return false; // don't allow removal of current cache
		}
		// Returns true only if the loaded cache was in memory. The current items are merged into
		// it, it becomes the current map under currentKey, and its own file is deleted and marked
		// not found so later merge requests skip it.
		final AudioCacheMap cache = AudioCacheService.getCache(cacheKey);
		if (cache != null) {
			if (cache != null) {
				cache.deleteListener = deleteListener;
				cache.statusCallback = statusListener;
				if ((cache != cacheMap) && (cacheMap != null)) {
					cache.mergeFrom(cacheMap);
				}
				cacheMap = cache;
				AudioCacheService.putCache(currentKey, cacheMap);
			}
			// Delete the file on disk
			final File file = getFileStreamPath(cacheKey);
			final String filePath = file.getAbsolutePath();
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						// Do nothing
					}
				}).execute(filePath);
			}
			// Marking the key not found makes mergeCache skip this key from then on, even if the
			// file delete runs later or fails.
			AudioCacheService.markNotFound(this, cacheKey);
			AudioCacheService.putCache(cacheKey, null);
			return true;
		}
		return false;
	}

	/**
	 * Saves current file if status has changed
	 */
	private void saveIfChanged() {
		// Verify whether current map has changed
		if (hasChanged()) {
			// Save the mappings from a background service
			final long timeNow = System.currentTimeMillis();
			saveCache(currentKey, cacheMap);
		}
	}

    private void broadcastAlreadyInCache(String uri, String toPath) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev546104.app980709.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

	/**
	 * Store the active cache to local persistent storage
	 */
	private void storeCurrent() {
		// Save the current map as the last one
		AudioCacheService.putCache(currentKey, cacheMap);
		// Initiate a save from a background service
		saveKey(currentKey);
	}

	/**
	 * Test whether the active cache has changed since the last load or save
	 * @return true if active cache has been modified
	 */
	private boolean hasChanged() {
		// Changes are tracked by timestamps rather than a dirty flag: any status change after the
		// start of the last confirmed save makes this true, and only a SAVED broadcast from the saver
		// for the name in savingName moves lastSaveTime forward, to when that save started. A save
		// that is started but not yet confirmed still counts as changed.
		return (lastChangeTime > lastSaveTime);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returns a notification builder for downloading audio
	 */
	private Notification.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The builder is created once and reused, so later setContentText and setProgress
			// calls change one notification. The "audio_cache" channel is created in onCreate.
			notificationBuilder = new Notification.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Remove an item from the list of queued downloads
	 * @param key the cache key to remove
	 */
	private void removePending(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			// The set is dropped when it becomes empty, so isQueued treats null as an empty queue.
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Handle tasks performed when we're done downloading a file
	 */
	private void onDownloadFinished() {
		// Every startForegroundNotification call adds one to activeDownloads, so each finished,
		// cancelled or failed download the service tracked must call this exactly once. The count
		// is clamped at zero so an extra call cannot push it negative. The foreground notification
		// is removed and a save is tried only when the last tracked download ends.
		if (--activeDownloads <= 0) {
			// We're done so bring map up to date
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Takes the part after the last '/', or after the last '\' if there is no '/'. For example,
	 * "a/b/c.mp3" gives "c.mp3". A null path gives "".
	 */
	private static String baseName(String fullPath) {
		if (fullPath == null) {
			return "";
		}
		int end = fullPath.lastIndexOf('/');
		if (end < 0) {
			end = fullPath.lastIndexOf('\\');
		}
		return (end >= 0) ? fullPath.substring(end+1) : fullPath;
	}

	private void saveKey(String cacheKey) {
		saveCache(cacheKey, cacheMap);
	}

	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final void startLoad(String cacheKey) {
    	if ((cacheKey == null) || (cacheKey.length() <= 0)) {
    		return;
		}
    	// Only one load per cache name may be in flight. loadingName is cleared only when the
    	// loader reports LOADED for the current key, CANCELLED, or a failure for a load that was
    	// not a merge.
    	if (cacheKey.equals(loadingName)) {
    		return;
		}
		final Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILENAME", cacheKey);
		loadingName = cacheKey;
		startService(i);
		// A load started here takes the place of a load that was queued for the same key, so the
		// queue is cleared to stop a second load after the next save finishes.
		if (cacheKey.equals(queuedKey)) {
			queuedKey = "";
		}
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgress(String key, int progress, CacheItem.DownloadState status) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress, status);
		}
	}

	@Override
	public final void setState(String key, CacheItem.DownloadState state) {
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	final void broadcastDownloaded(String uri, String toPath) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", uri);
		i.putExtra("com.mivorio.dev546104.app980709.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public final void setDownloaded(String key, boolean isDownloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, isDownloaded);
		}
	}

	private CacheRequest.StatusCallback statusListener = new CacheRequest.StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.DownloadState status) {
			// Every status change marks the current cache as modified, which is what hasChanged
			// and saveIfChanged test.
			lastChangeTime = System.currentTimeMillis();
			// Notify listeners of status change
			final Intent i = new Intent();
			i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev546104.app980709.extra.STATUS", status.name());
			i.putExtra("com.mivorio.dev546104.app980709.extra.FILE", key);
			broadcastManager.sendBroadcast(i);
			if (statusCallback != null) {
				statusCallback.onStatusChanged(key, status);
			}
		}
	};

	@Override
	public final boolean download(String uri, boolean reload, boolean openAfterDownload, PendingIntent intent) {
		// A URI that is already pending returns at once without counting another active download,
		// so the count matches the number of finished callbacks.
		if (isQueued(uri)) {
			// We're already downloading this file
			return true;
		}
		// The foreground notification and the active count are started before the checks below. The
		// early return for a file already on disk, and the final false return, end them at once
		// through onDownloadFinished.
		startForegroundNotification(
				getNotificationBuilder()
						.setContentText("")
						.build());
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
			// Don't download files we've already downloaded unless we're reloading
			if (!reload && cacheMap.hasFile(uri)) {
				final String toPath = cacheMap.getPath(uri);
				final File f = new File(toPath);
				if (f.exists()) {
					cacheMap.setState(uri, CacheItem.DownloadState.READY);
					broadcastAlreadyInCache(uri, toPath);
					onDownloadFinished();
					return true;
				}
			}
			if (CachePreferences.isCacheEnabled()) {
				cacheMap.setState(uri, CacheItem.DownloadState.QUEUED);
				// Create the cache directory if needed
				final File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// Create a path name in the cache directory
				cacheMap.setTempPath(uri, cacheMap.createTempPath(uri));
				final Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", uri);
				i.putExtra("com.mivorio.dev546104.app980709.extra.TO_PATH", cacheMap.getPath(uri));
				i.putExtra("com.mivorio.dev546104.app980709.extra.ACCEPT_HEADER", "audio/*"); // Try to get only audio file types
				i.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", openAfterDownload);
				i.putExtra("com.mivorio.dev546104.app980709.extra.AUDIO_CACHE_FILENAME", currentKey);
                i.putExtra("com.mivorio.dev546104.app980709.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    i.putExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT", intent);
                }
				// OVERWRITE is always false here. The reload and overwrite flags only control
				// whether the on-disk check above is skipped.
				i.putExtra("com.mivorio.dev546104.app980709.extra.OVERWRITE", false);
				final ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				// An HTML response is rejected as not acceptable, for example an error page sent
				// in place of audio.
				i.putStringArrayListExtra("com.mivorio.dev546104.app980709.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// Start the service to download the file
				startService(i);
				// The URI is added to pending after the service is started. The DOWNLOADING
				// broadcast adds it again, which is harmless because pendingDownloads is a set.
				addPending(uri);
				return true;
			}
		}
		onDownloadFinished();
		return false;
	}

	@Override
	public final String getCacheDirectory() {
		String directory = "";
		if (cacheMap != null) {
			directory = cacheMap.getDirectory();
		}
		return directory;
	}

	final void broadcastDeleted(String uri, String toPath) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", uri);
		i.putExtra("com.mivorio.dev546104.app980709.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastError() {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public final void mergeCache(String cacheKey) {
		// cacheKey must not be null, because length() is called on it directly.
		if (cacheKey.length() <= 0) {
			return;
		}
		// Don't load any files marked not found
		if (isNotFound(this, cacheKey)) {
			return;
		}
		// Don't load the current cache file
		if (cacheKey.equals(currentKey)) {
			return;
		}
		final Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILENAME", cacheKey);
		// The loader is asked to merge and then delete. Its LOADED reply is handled by
		// removeCached instead of becoming the current cache.
		i.putExtra("com.mivorio.dev546104.app980709.extra.MERGE_AND_DELETE", true);
		startService(i);
	}

	final void broadcastError(String key, String message) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE", message);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILE", key);
		broadcastManager.sendBroadcast(i);
	}

	final boolean isQueued(String uri) {
		return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
	}

	public final boolean downloadFile(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Cancel a queued or running download
	 * @param uri the address of the file being downloaded
	 */
	public final void cancelDownload(String uri) {
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
			final CacheItem.DownloadState state = cacheMap.getState(uri);
			// Only queued or running downloads can be cancelled. The reply comes back as a
			// CANCELLED broadcast that decrements the active count.
			if ((state == CacheItem.DownloadState.QUEUED) || (state == CacheItem.DownloadState.DOWNLOADING)) {
				final Intent i = new Intent("com.mivorio.dev546104.app980709.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				i.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", uri);
				i.putExtra("com.mivorio.dev546104.app980709.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.mivorio.dev546104.app980709.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(i);
			}
		}
	}

	/**
	 * Delete a downloaded file and mark it as not downloaded
	 * @param uri the address of the cached file
	 * @return true if the file is in the cache
	 */
	public final boolean deleteCache(final String uri) {
		// Returns true whenever the URI has a cache entry, even if the delete itself fails later.
		// The callback reports the outcome through DELETED or ERROR broadcasts.
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && CachePreferences.isCacheEnabled() && cacheMap.hasFile(uri)) {
			final String path = cacheMap.getPath(uri);
			if ((path != null) && (path.length() > 0)) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setDownloaded(uri, false);
								cacheMap.setState(uri, CacheItem.DownloadState.READY);
								broadcastDeleted(uri, path);
								return;
							}
							broadcastError(uri, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					// If the file is already gone, the entry is reset without a broadcast.
					cacheMap.setDownloaded(uri, false);
					cacheMap.setState(uri, CacheItem.DownloadState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// Without a map, an empty item is returned instead of null.
		return CacheItem.empty();
	}

	public final boolean contains(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	public final boolean hasFile(String key) {
		if (cacheMap != null) {
			return cacheMap.hasFile(key);
		}
		return false;
	}

	public final String getPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (cacheMap != null) {
			return cacheMap.getFileName(key);
		}
		return "";
	}

	final void broadcastLoaded(String cacheKey) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILENAME", cacheKey);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String cacheKey) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev546104.app980709.extra.FILENAME", cacheKey);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), importance);
			// The channel is kept off the lock screen and is created silent, without badge, lights
			// or vibration.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// The map built at field initialisation is kept unless it is missing or is the shared
		// EMPTY instance. The status listener is attached here because statusListener is declared
		// after cacheMap, so it is still null when the field initialiser runs.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cacheMap.statusCallback = statusListener;

		// Create and register receiver for file download responses
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev546104.app980709.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev546104.app980709.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev546104.app980709.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app980709.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Create and register receiver for cache save responses
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Busy names are reset together with registration, so a restarted service does not
				// block saves or loads left over from before.
				savingName = "";
			}
		}

		// Create and register receiver for cache load responses
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingName = "";
			}
		}

		// Create and register receiver for cache update responses
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save runs after the receivers are unregistered, so its SAVED reply is not seen
		// here and lastSaveTime is not updated.
		saveIfChanged(); // Make sure we don't lose anything unsaved
		if (cacheMap != null) {
			// Callbacks are detached because the map may stay in the static caches after this
			// service is gone.
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// intent and its action must not be null, because both are dereferenced directly. This can
		// fail if the system restarts the service with a null intent.
		if (action.equals("com.mivorio.dev546104.app980709.AudioCache.action.START")) {
			// Nothing to do here
		} else if (action.equals("com.mivorio.dev546104.app980709.AudioCache.action.SAVE_CACHE")) {
			String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
			if ((cacheKey == null) || (cacheKey.length() == 0)) {
				// Assume current cache is the one we want
				if ((currentKey != null) && (currentKey.length() > 0)) {
					cacheKey = currentKey;
				} else {
					// With neither an explicit name nor a current key, the empty key makes
					// saveCache or startLoad return without doing anything.
					cacheKey = ""; // to caller it'll look the same regardless
				}
			}
			final boolean onlyIfModified = intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED lets the caller skip the save when nothing changed since the last
			// confirmed save.
			if (!onlyIfModified || hasChanged()) {
				// Save the cache only if it has been modified or they don't care
				saveKey(cacheKey);
			}
		} else if (action.equals("com.mivorio.dev546104.app980709.AudioCache.action.LOAD_CACHE")) {
			String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
			if ((cacheKey == null) || (cacheKey.length() == 0)) {
				// Assume current cache is the one we want
				if ((currentKey != null) && (currentKey.length() > 0)) {
					cacheKey = currentKey;
				} else {
					cacheKey = ""; // to caller it'll look the same regardless
				}
			}
			startLoad(cacheKey);
		} else if (action.equals("com.mivorio.dev546104.app980709.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev546104.app980709.AudioCache.action.DOWNLOAD")) {
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false);
				// Here OVERWRITE is passed as download's reload argument, so true forces the
				// download even if the file is cached.
				final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT");
				download(uri, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.mivorio.dev546104.app980709.AudioCache.action.DELETE")) {
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				deleteCache(uri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true means onRebind is called when a client binds again.
		return true; // Declare that we handle re-bind
	}

	@Override
	public final void setCurrentCache(String cacheKey) {
		// cacheKey must not be null. Switching to the same key does nothing.
		if (cacheKey.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			// Don't update the current cache key if it hasn't changed
			if (cacheKey.equals(currentKey)) {
				return;
			}
			// Without a current cache key keep the items collected so far in the new cache
			if ((currentKey == null) || (currentKey.length() <= 0)) {
				switchCache(cacheKey, true);
				return;
			}
			// Save the current map
			storeCurrent();
		}
		// Assign the caller's new cache key and load the cache if it hasn't been loaded
		switchCache(cacheKey, false);
	}

	/**
	 * This class responds to download announcements from the FileDownloader class
	 * and updates the cache accordingly.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String file = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.AUDIO_CACHE_FILENAME");
			// Check whether the download belongs to the current cache
			boolean safeToUpdate = (file != null) && file.equals(currentKey);
			if ("com.mivorio.dev546104.app980709.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (safeToUpdate || cacheMap.contains(uri)) {
						final String path = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.TO_PATH");
						cacheMap.setState(uri, CacheItem.DownloadState.DOWNLOADING);
						addPending(uri);
						final Intent i = new Intent();
						i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev546104.app980709.extra.FROM_URI", uri);
						i.putExtra("com.mivorio.dev546104.app980709.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// A file with the file in the intent has finished downloading
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (safeToUpdate || cacheMap.contains(uri)) {
						final String path = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.TO_PATH");
						cacheMap.setDownloaded(uri, true);
						cacheMap.setState(uri, CacheItem.DownloadState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false)) {
							// Run pending intent to play file
							final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}
						// Read the queue membership before removePending clears it. Otherwise a
						// download tracked here would never call onDownloadFinished, and
						// activeDownloads would stay above zero.
						boolean inDownloadQueue = safeToUpdate || isQueued(uri);
						removePending(uri);
						broadcastDownloaded(uri, path);
						// If we were tracking this file in the download queue we're done downloading
						if (inDownloadQueue) {
							onDownloadFinished();
						}
					}
					// The download belongs to a cache other than the current one. That cache's
					// stored file is updated through AudioCacheUpdater, and the original extras
					// are passed along so autoplay still runs when the updater confirms the save.
					if (!safeToUpdate) {
						final String path = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.TO_PATH");
						markDownloaded(file, uri, path, intent);
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// The downloader is providing a progress report so update the notification
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (safeToUpdate || cacheMap.contains(uri)) {
						final long progressBytes = intent.getLongExtra("com.mivorio.dev546104.app980709.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.mivorio.dev546104.app980709.extra.TOTAL_BYTES", 0);
						String text = "";
						final String path = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.TO_PATH");
						if (path != null) {
							text = baseName(path);
						}
						// Update the current notification
						final Notification notification =
								getNotificationBuilder()
										.setContentText(text)
										.setProgress((int)totalBytes, (int)progressBytes, false)
										.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The download was cancelled so update the item state
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (safeToUpdate || cacheMap.contains(uri)) {
						cacheMap.setState(uri, CacheItem.DownloadState.CANCELLED);
						if (safeToUpdate || isQueued(uri)) {
							removePending(uri);
							onDownloadFinished();
						}
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.FileDownloader.broadcast.ERROR".equals(action)) {
				// The download failed so update the item state and broadcast the error
				final String uri = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (safeToUpdate || cacheMap.contains(uri)) {
						cacheMap.setState(uri, CacheItem.DownloadState.ERROR);
						final String message = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0)) {
							// Broadcast the message to listeners
							broadcastError(uri, message);
						} else {
							broadcastError();
						}
						if (safeToUpdate || isQueued(uri)) {
							removePending(uri);
							onDownloadFinished();
						}
					}
				}
			}
		}

	}

	/**
	 * This class responds to load completion announcements from the AudioCacheLoader class.
	 * When a cache is loaded the loader will broadcast an intent to update the map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// A cache has been successfully loaded for the file and key in the intent
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				if ((cacheKey != null) && (cacheKey.length() > 0)) {
					if (intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.MERGE_AND_DELETE", false)) {
						if (removeCached(cacheKey)) {
							// Setting lastChangeTime makes hasChanged true, so the next
							// saveIfChanged writes the merged result back to the current cache
							// file.
							lastChangeTime = System.currentTimeMillis(); // Mark us as recently changed to force a save
							// Notify listeners that the cache was loaded
							broadcastLoaded(cacheKey);
						}
					} else {
						// A load that finishes after the user has switched to another key is
						// ignored, so a late result never replaces the current map.
						if (cacheKey.equals(currentKey)) {
							// The loaded cache is merged with whatever was collected while the
							// load was running, such as download state changes that arrived in the
							// meantime.
							switchCache(cacheKey, true);
							if (cacheKey.equals(queuedKey)) {
								queuedKey = "";
							}
							lastChangeTime = System.currentTimeMillis(); // Mark us as recently changed to force a save
							// Notify listeners that the cache was loaded
							broadcastLoaded(cacheKey);
							loadingName = "";
						}

					}
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cache loading has been cancelled
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				if ((cacheKey != null) && cacheKey.equals(loadingName)) {
					broadcastCancelled(cacheKey);
					loadingName = "";
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// The cache file could not be found
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				final boolean merging = intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.MERGE_AND_DELETE", false);
				// During a merge, a missing file is not an error. The key is only remembered so it
				// is not tried again.
				if (merging) {
					AudioCacheService.markNotFound(AudioCacheService.this, cacheKey);
				} else {
					if ((cacheKey != null) && cacheKey.equals(loadingName)) {
						broadcastError();
						loadingName = "";
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// An error occurred while loading the cache file
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				if (!intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.MERGE_AND_DELETE", false)) {
					if ((cacheKey != null) && cacheKey.equals(loadingName)) {
						broadcastError();
						loadingName = "";
					}
				}
			}
		}
	}

	/**
	 * This class responds to save completion announcements from the cache saver class.
	 * When a cache is saved the manager will be notified via this class.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// The cache was saved in the file and key in the intent
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				if ((cacheKey != null) && cacheKey.equals(savingName)) {
					// The save holds the changes made before it started; a change made while it
					// ran still counts as unsaved.
					lastSaveTime = saveStartTime; // Mark us as recently saved
					// Notify listeners that the cache was saved
					final Intent i = new Intent();
					i.setAction("com.mivorio.dev546104.app980709.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev546104.app980709.extra.FILENAME", cacheKey);
					broadcastManager.sendBroadcast(i);
					savingName = "";
					// A load that had to wait for a save starts once the save ends, whether it
					// succeeded, was cancelled or failed.
					if ((queuedKey != null) && (queuedKey.length() > 0)) {
						startLoad(queuedKey);
						queuedKey = "";
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cache saving has been cancelled
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				if ((cacheKey != null) && cacheKey.equals(savingName)) {
					broadcastCancelled(cacheKey);
					savingName = "";
					if ((queuedKey != null) && (queuedKey.length() > 0)) {
						startLoad(queuedKey);
						queuedKey = "";
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// An error occurred while saving the cache file
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.FILENAME");
				if ((cacheKey != null) && cacheKey.equals(savingName)) {
					broadcastError();
					savingName = "";
					if ((queuedKey != null) && (queuedKey.length() > 0)) {
						startLoad(queuedKey);
						queuedKey = "";
					}
				}
			}
		}
	}

	/**
	 * This class responds to update completion announcements from the cache updater class.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// The cache was updated for the key in the intent
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.KEY");
				if ((cacheKey != null) && (cacheKey.length() > 0)) {
					final String path = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY", false)) {
						// Run pending intent to play file
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev546104.app980709.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					// If we were tracking this file in the download queue we're done downloading
					if (isQueued(cacheKey)) {
						removePending(cacheKey);
						broadcastDownloaded(cacheKey, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(cacheKey, path);
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// An update has been cancelled
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.KEY");
				if ((cacheKey != null) && (cacheKey.length() > 0)) {
					if (isQueued(cacheKey)) {
						removePending(cacheKey);
						onDownloadFinished();
					}
				}
			}
			if ("com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// An error occurred while saving the cache file
				final String cacheKey = intent.getStringExtra("com.mivorio.dev546104.app980709.extra.KEY");
				if ((cacheKey != null) && (cacheKey.length() > 0)) {
					if (isQueued(cacheKey)) {
						removePending(cacheKey);
						onDownloadFinished();
					}
				}
			}
		}
	}

}
