/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, choosing the
 * job by intent action in onHandleIntent. Each step records a PlaylistStatus both in the status
 * field and in SharedPreferences, so the static readStatus and is… helpers can report progress
 * from any ContextWrapper without a service instance. Outcomes go out as local broadcasts (loaded,
 * not loaded, expanded, saved, error). The static currentPlaylist is what expand and save work on,
 * so a successful load or setCurrentPlaylist must come before them. Cancel intents are handled in
 * onStartCommand on the main thread, which sets stopRequested and cancels the active loader or
 * expander; onHandleIntent checks these after its work.
 */
package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio539567_PlaylistManager extends IntentService
{

	/**
	 * Action names matched in onHandleIntent and onStartCommand; only LOAD has a factory method
	 * here.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcast actions sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Names the SharedPreferences file that holds the status under KEY_STATUS.
	 */
	private static final String PREFS_PREFIX = "com.mivorio.dev546104.app980709.Audio539567.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance; it is written on a successful
	 * load or expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand cancels these from the main thread while the worker thread
	 * is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean stopRequested;

	private LocalBroadcastManager broadcastManager;

	public Audio539567_PlaylistManager()
	{
		super("Audio539567_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile, whose test needs maxAge >
	 * 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio539567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The time is taken before loading, so age is measured from the start of the request. With
	 * maxAge 86,400,000 and a file saved two days earlier, age is 172,800,000 > maxAge, so status
	 * becomes STALE and null is returned. A negative age (timestamp in the future) is stale too. A
	 * cancelled or failed loader leaves status at LOADING and also returns null.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					long fileLastModifiedAt = loader.lastModified;
					long ageOfLastSave = now - fileLastModifiedAt;

					if (maxAge > 0L && (ageOfLastSave < 0L || ageOfLastSave > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or the second catch would be unreachable and fail to compile.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = ctx.getSharedPreferences(PREFS_PREFIX, 0);
		if (preferences != null && preferences.contains(KEY_STATUS))
		{
			String statusString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	public static String getPrefix()
	{
		return PREFS_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}

	/**
	 * A null list or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast, as does an IOException; success returns early so that failure path
	 * is not reached.
	 */
	private void savePlaylist(Playlist list, String filename)
	{
		if (list != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(list);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the persisted value stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_PREFIX, 0);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());

				// commit writes synchronously, so once setStatus returns the new value is visible
				// to readStatus from other components.
				editor.commit();
			}

		}
	}

	/**
	 * The current status name lets receivers tell which failure occurred; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any context
	 * without the service.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		boolean result = false;

		PlaylistStatus rawStatus = readStatus(ctx);

		if (rawStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		boolean result = false;
		PlaylistStatus rawStatus = readStatus(ctx);

		if (rawStatus == PlaylistStatus.LOADING || rawStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		boolean result = false;
		PlaylistStatus rawStatus = readStatus(ctx);

		if (rawStatus == PlaylistStatus.SAVING || rawStatus == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any broadcast; IntentService delivers intents to onHandleIntent only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so the file is not left half-written; a running
		// load is marked cancelled and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					Playlist result = loadPlaylistFile(filename, maxAge);

					// Even with a loaded result, a cancel from onStartCommand wins: status becomes
					// CANCELLED_LOADING and an error broadcast replaces the loaded one.
					if (!stopRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (result != null)
						{
							if (result != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers that call getCurrentPlaylist see
								// the new list.
								currentPlaylist = result;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing was loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the list during
				// expansion.
				Playlist currentList = currentPlaylist;
				String playlistId = null;
				if (currentList != null)
				{

					playlistId = currentList.id;
					// Callers must supply all four string-array ids; a missing extra reads as 0,
					// which getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save; a null filename still reads the flag,
					// and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion started ends here without touching
					// resources.
					if (stopRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentList.id);
						return;
					} else
					{
						if (currentList != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(currentList.id, currentList.title);
								if (expander != null)
								{
									String[] expandedFiles = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Carry the source, the modes and the owner over, so expanding does
									// not reset them.
									expander.source = currentList.source;
									expander.shuffleMode = currentList.shuffleMode;
									expander.ownerClass = currentList.ownerClass;
									expander.repeatMode = currentList.repeatMode;
									result = expander.expand(expandedFiles, titles, descriptions, trackTypes).build();

								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if it produced a list.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The expanded list is passed here; currentPlaylist is replaced with it
						// afterwards.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Saves the expanded list, which is now currentPlaylist; status moves
							// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if (ACTION_SAVE.equals(action))
			{
				// Set again inside savePlaylist; with no current playlist it goes straight on to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel can act while onHandleIntent is still busy on the
		// worker thread.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				stopRequested = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also runs onDestroy; the cancel intent still goes to super,
				// where it is queued and ignored by onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
