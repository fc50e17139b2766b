package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache that AudioCacheService keeps in memory to its file in the app's files, and reports
 * SAVED or ERROR as local broadcasts carrying FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	static final String SAVED = "com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.SAVED";
	static final String ERROR = "com.mivorio.dev546104.app980709.AudioCacheSaver.broadcast.ERROR";
	static final String FILENAME = "com.mivorio.dev546104.app980709.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going to the foreground here, before any intent is handled, keeps the service inside the
		// time Android allows after startForegroundService.
		startInForeground(this);
	}

	/**
	 * Started with startForegroundService, a cache service must go to the foreground at once. The
	 * "audio_cache" channel is created by AudioCacheService, which starts it.
	 */
	static void startInForeground(final Service service) {
		final Notification notification = new Notification.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
		// AudioCacheUpdater uses this method too, so both services show their notification under
		// the same id.
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(FILENAME);
		final AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		// Starting from ERROR means a cache not held in memory (null) and a failed write both
		// answer ERROR.
		String result = ERROR;
		if (cacheMap != null) {
			try {
				cacheMap.writeTo(getFileStreamPath(fileName));
				result = SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(result);
		// A receiver's filter must list CATEGORY_DEFAULT too, because every category of an intent
		// has to be in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is sent back so a receiver can tell which cache's save this answer is for.
		broadcast.putExtra(FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
