/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress in the
 * status field and also persists it as the enum name in private shared preferences, so static
 * helpers such as getStatus and isLoadingOrExpanding can read it from any ContextWrapper without a
 * service instance. Results are sent as local broadcasts that carry the file name, playlist id or
 * status name. The last loaded or expanded playlist is held in a static field that expand and save
 * read, so a successful load or a setCurrentPlaylist call must come before them. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the loader and expander that are
 * running.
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

public class Audio539560_PlaylistManager extends IntentService {

	/**
	 * Name of the preference file that holds the persisted status; getPrefix returns this name
	 * with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app980709.Audio539560.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives each service instance, which is destroyed once its queue is
	 * empty; expand and save read it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once a cancel request sets this, it stays true for this instance, so later load and expand
	 * intents in the same queue report a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio539560_PlaylistManager() {
		super("Audio539560_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
	 * age. Without this extra, onHandleIntent would use the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio539560_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns a built playlist only when the load finished without cancel or failure and the file
	 * is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with status left at LOADING when the loader was cancelled or failed without throwing.
	 * Example: with the one-day max age of 86,400,000 ms, a file last modified 90,000,000 ms
	 * before the call is STALE. A negative age, meaning a timestamp later than now, is also STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// file's age.
				final long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMilliSecs = currentTimeMilliSecs
							- loader.lastModified;
					if (maxAgeMilliSecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
                        Playlist p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the method returns; onHandleIntent then
                        // stores the playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
				}
			} catch (FileNotFoundException nfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return null;
	}

	/**
	 * A missing key gives UNKNOWN. A stored string that is not an enum constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper parent) {
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = parent.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String strStatus = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			retrievedStatus = PlaylistStatus.valueOf(strStatus);
		}
		return retrievedStatus;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty file name, or an IOException during save, ends in ERROR_SAVING and an error
	 * broadcast carrying the file name, which may be null. Setting SAVING first makes onDestroy
	 * leave the save running.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean success = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field lets onStartCommand and onDestroy reach the save
			// in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field feeds broadcasts and onDestroy, and the preference feeds the static status queries
	 * from other components.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. That is acceptable here because setStatus is called
				// only from onHandleIntent paths on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the intent, and adds the file name and playlist id only when
	 * they are non-null.
	 */
	private void broadcastError(final String fileName,
			final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper parent) {
		return getStatus(parent) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both this and isSavingOrExpanding read the persisted status, so they reflect the last state
	 * written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper parent) {
		final PlaylistStatus status = getStatus(parent);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper parent) {
		final PlaylistStatus status = getStatus(parent);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load is cancelled here, but a save is left alone when status is SAVING. An expander that
	 * is running or pending is stopped.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so the static queries report
				// busy at once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist. The expander
					// check also catches a cancel from an earlier expansion in this instance.
					if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
                        // The broadcast carries whichever status loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING or LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load, so a
                            // failed load keeps the previous one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String currentPlaylistID = playlist.id;
					Playlist newPlaylist = null;
					// A missing extra defaults to 0, so callers must supply all four resource ids.
					final int filesResourceID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test because "" does not equal null.
					// saveAfterExpanding can then be true, and savePlaylist reports ERROR_SAVING
					// for the null name.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResourceID);
								final String[] titles = resources
										.getStringArray(titlesResourceID);
								final String[] containedDescriptions = resources
										.getStringArray(descriptionsResourceID);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResourceID);
								// Copying these settings lets the expanded playlist keep the
								// original's source, shuffle, repeat mode and owner class.
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClass = playlist.ownerClass;
								newPlaylist = expander.expand(files, titles,
										containedDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported with the id of the playlist that was
					// being expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the
						// current playlist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners get EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are valid, and it reads
				// whatever playlist is current when this intent runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread, so a cancel can reach the loader and expander while the worker
	 * thread is busy. super still queues the intent, and onHandleIntent ignores it. stopSelf asks
	 * the service to stop instead of waiting for the rest of the queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
