package com.mivorio.dev546104.app980709;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: maps the address (uri) of each track to its CacheItem. At most maxSize items are
 * kept; the least recently used item beyond that is dropped and its downloaded file deleted.
 * All methods may be called from any thread.
 */
public class AudioCacheMap {
	/** A map that holds nothing, for a cache that is not there */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told when a file of a dropped item has been deleted, or could not be
	 */
	interface DeleteListener {
		void onDeleted(String key, String path, boolean status);
	}

	/**
	 * volatile so either one can be replaced from any thread without the lock; each use reads it
	 * once.
	 */
	volatile DeleteListener deleteListener;
	volatile CacheRequest.StatusCallback statusCallback;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		// Access order (true) moves an entry to the end on get or put, so iteration runs least
		// recently used first.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// With maxSize 0, as in EMPTY, every new key is dropped by the same put that added
				// it.
				if (size() > AudioCacheMap.this.maxSize) {
					deleteFile(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void deleteFile(final String key, CacheItem item) {
		final String path = item.path;
		// Only pinned items with a non-empty path to an existing file are deleted; the listener is
		// read when the result arrives.
		if (item.pinned && (path != null) && (path.length() > 0) && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					final DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	/** The item for key, created if the map has none (call with the lock held) */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// This put can evict the eldest item and delete its file while the caller holds the
			// lock.
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.DownloadState state) {
		// Read once into a local; the map's lock is not held while the callback runs.
		final CacheRequest.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(key, state);
		}
	}

	/**
	 * Copy every item of other into this map; other's items replace those under the same key
	 */
	void mergeFrom(AudioCacheMap other) {
		// other's lock and this lock are never held together, so two maps merging into each other
		// cannot deadlock.
		final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Puts follow other's least-recent-first order and may evict this map's eldest
				// items past maxSize.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	void setState(String key, CacheItem.DownloadState state) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = itemFor(key);
			// Notifies only on a real change; an unknown key gets a new item first.
			changed = (item.state != state);
			item.state = state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
	}

	/**
	 * Progress alone never notifies the status callback.
	 */
	synchronized void setProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	/**
	 * Two separately locked steps: progress is written first, then the state, which notifies only
	 * if it changed.
	 */
	void setProgress(String key, int progress, CacheItem.DownloadState status) {
		setProgress(key, progress);
		setState(key, status);
	}

	void setDownloaded(String key, boolean isDownloaded) {
		final boolean changed;
		final CacheItem.DownloadState state;
		synchronized (this) {
			final CacheItem item = itemFor(key);
			// pinned is saved as "downloaded"; a change notifies with the item's existing state.
			changed = (item.pinned != isDownloaded);
			item.pinned = isDownloaded;
			state = item.state;
		}
		if (changed) {
			notifyStatus(key, state);
		}
	}

	/**
	 * Give key the path its file will be downloaded to. The file itself is not created.
	 */
	synchronized void setTempPath(String key, String path) {
		itemFor(key).path = path;
	}

	/**
	 * A path in the cache directory, named after the file in uri, that neither exists nor is the
	 * path of another item
	 */
	synchronized String createTempPath(String uri) {
		final String name = URLUtil.guessFileName(uri, null, null);
		File file = new File(getDirectory(), name);
		// Tries name, then 1_name, 2_name...; with song.mp3 and 1_song.mp3 taken the result ends
		// in 2_song.mp3. Nothing is reserved until setTempPath.
		for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
			file = new File(getDirectory(), n + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * Call with the lock held; the check is linear in the item count.
	 */
	private boolean isPathTaken(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The directory of downloaded files: "audio_cache" in the app's cache directory, which Android
	 * passes to every app process as java.io.tmpdir
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	synchronized boolean contains(String key) {
		// containsKey leaves access order as it is, while the get-based reads below move the item
		// to most recent.
		return items.containsKey(key);
	}

	/** true if key's file has been downloaded to its path */
	synchronized boolean hasFile(String key) {
		final CacheItem item = items.get(key);
		// The file on disk is not checked.
		return (item != null) && item.pinned && (item.path != null) && (item.path.length() > 0);
	}

	synchronized String getPath(String key) {
		final CacheItem item = items.get(key);
		// Unknown keys give ""; a known item's path is returned as stored.
		return (item != null) ? item.path : "";
	}

	synchronized String getFileName(String key) {
		final CacheItem item = items.get(key);
		return ((item != null) && (item.path.length() > 0)) ? new File(item.path).getName() : "";
	}

	synchronized CacheItem.DownloadState getState(String key) {
		final CacheItem item = items.get(key);
		// Unknown keys report NONE without adding an item.
		return (item != null) ? item.state : CacheItem.DownloadState.NONE;
	}

	/**
	 * A copy of key's item as it is now, or an empty item if the map has none
	 */
	synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	/**
	 * Write the index to file, least recently used item first
	 */
	void writeTo(File file) throws IOException {
		final JSONArray array = new JSONArray();
		try {
			// The JSON is built under the lock, and the file is written only after the lock is
			// released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					final CacheItem item = entry.getValue();
					final JSONObject object = new JSONObject();
					object.put("uri", entry.getKey());
					object.put("path", item.path);
					object.put("downloaded", item.pinned);
					// The state is stored by enum name, so renaming a DownloadState constant makes
					// saved files fail in readFrom.
					object.put("state", item.state.name());
					object.put("progress", item.progress);
					array.put(object);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Read an index written by writeTo into a new map of the default size
	 */
	static AudioCacheMap readFrom(File file) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		}
		// The size comes from the current default, not the file; any extra items load first and
		// are dropped, with their pinned files deleted and no listener told.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			final JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				final JSONObject object = array.getJSONObject(i);
				final CacheItem item = new CacheItem();
				item.path = object.getString("path");
				item.pinned = object.getBoolean("downloaded");
				// An unknown state name throws IllegalArgumentException, reported as IOException
				// below.
				item.state = CacheItem.DownloadState.valueOf(object.getString("state"));
				item.progress = object.getInt("progress");
				// Puts in file order, least recently used first, so the saved access order is
				// restored.
				map.items.put(object.getString("uri"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			// Any missing key, wrong type or unknown state fails the whole load; no partial map is
			// returned.
			throw new IOException(e);
		}
		return map;
	}
}
