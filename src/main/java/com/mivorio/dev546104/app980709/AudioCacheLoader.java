package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache index from the app's files into the caches that AudioCacheService keeps in memory,
 * and reports LOADED, FILE_NOT_FOUND or ERROR as local broadcasts carrying the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	static final String LOADED = "com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.LOADED";
	static final String FILE_NOT_FOUND = "com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String ERROR = "com.mivorio.dev546104.app980709.AudioCacheLoader.broadcast.ERROR";
	static final String FILENAME = "com.mivorio.dev546104.app980709.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(FILENAME);
		// The name is resolved inside the app's private files directory; a name containing a path
		// separator throws IllegalArgumentException.
		final File file = getFileStreamPath(fileName);
		String result;
		// A missing file or a directory reports FILE_NOT_FOUND without touching any cache.
		if (!file.isFile()) {
			result = FILE_NOT_FOUND;
		} else {
			try {
				// The whole index is parsed before putCache, so a read error leaves the cache held
				// for fileName unchanged.
				AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(file));
				result = LOADED;
			} catch (IOException e) {
				e.printStackTrace();
				result = ERROR;
			}
		}
		final Intent broadcast = new Intent(result);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, or LocalBroadcastManager will not
		// deliver this broadcast to it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied so receivers can match a result to its FILENAME and
		// MERGE_AND_DELETE.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
