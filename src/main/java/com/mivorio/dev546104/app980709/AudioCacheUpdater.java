package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a downloaded file in a cache that is not AudioCacheService's current one, and writes that
 * cache to its file. SET_DOWNLOADED takes AUDIO_CACHE_FILENAME, KEY and PATH; the answer, SAVED or
 * ERROR, is a local broadcast carrying the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String SET_DOWNLOADED = "com.mivorio.dev546104.app980709.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String SAVED = "com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.SAVED";
	static final String ERROR = "com.mivorio.dev546104.app980709.AudioCacheUpdater.broadcast.ERROR";
	static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev546104.app980709.extra.AUDIO_CACHE_FILENAME";
	static final String KEY = "com.mivorio.dev546104.app980709.extra.KEY";
	static final String PATH = "com.mivorio.dev546104.app980709.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action ends here and sends no broadcast.
		if (!SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(KEY);
		final String path = intent.getStringExtra(PATH);
		final File file = getFileStreamPath(fileName);
		String result = ERROR;
		try {
			// The cache in memory is updated if there is one, else its file, else a new cache
			AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
			if (cacheMap == null) {
				// A file that cannot be read throws IOException, and that is answered with ERROR.
				cacheMap = file.isFile() ? AudioCacheMap.readFrom(file)
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// These three updates mark the track at key as downloaded to path, and the single
			// write after them stores all three together.
			cacheMap.setTempPath(key, path);
			cacheMap.setDownloaded(key, true);
			cacheMap.setState(key, CacheItem.DownloadState.DOWNLOADED);
			cacheMap.writeTo(file);
			result = SAVED;
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras are copied, so the receiver gets AUDIO_CACHE_FILENAME, KEY and
		// PATH back.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
