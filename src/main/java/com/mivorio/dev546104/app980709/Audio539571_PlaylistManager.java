/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and checks
 * its age, EXPAND builds a larger playlist from the current one plus four string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences under "STATUS", so the static helpers can report progress to
 * other components. Results go out as local broadcasts whose actions start with
 * getPackagePrefix(). EXPAND and SAVE read a static current playlist that LOAD, EXPAND or
 * setCurrentPlaylist must have set first, and CANCEL is handled early in onStartCommand by setting
 * flags that the worker checks.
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

public class Audio539571_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and save. onStartCommand and onDestroy run on the main thread and set
	 * its state to CANCELLED while the worker may still be using it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent, and nothing in this class sets it back to false, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so it exists before any intent reaches onHandleIntent and the
	 * broadcast methods.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last setStatus call; error and not-loaded broadcasts copy its name into the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist; it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio539571_PlaylistManager() {
		super("Audio539571_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service. Intents that lack the max-age extra get 86400000
	 * ms (one day) in onHandleIntent instead of 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final String action = getPackagePrefix() + "action.LOAD";
		Intent intent = new Intent(action, null, context, Audio539571_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means that the stored playlist never goes stale
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. A failure
	 * or cancel without an exception leaves the status as LOADING, which the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePeriodMillisecs) {
		// Create the playlist store (and load from store)
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before loading, so the time spent reading is not added to the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// Have got a stored version of the playlist
					// Only use if it is not older than the max age period
					long playlistAge = now - store.lastModified;
					// With a max age of 86400000 and a file modified 90000000 ms before now, the
					// age exceeds the limit and the result is STALE with null returned; a negative
					// age (modified in the future) counts as stale too, while a max age of 0 or
					// less skips the check.
					if (maxAgePeriodMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgePeriodMillisecs)) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// No stored playlist exists yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading playlist from stored configuration
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works without a running service instance. valueOf would
	 * throw on a string that is not a constant name; saveStatus only ever writes name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Used only for action names; the extra keys use their own, different prefix.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev546104.app980709.Audio539571.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or empty filename with ERROR_SAVING. On success the order is SAVED
	 * and then the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Holding the wrapping loader in store lets onStartCommand mark it cancelled during the
		// write.
		store = new Playlist.PlaylistLoader(playlist);
		if (store != null) {
			try {
				// Save playlist to storage
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The preference write uses commit(), which blocks until stored, so a getStatus call elsewhere
	 * sees the new value once this returns; all callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev546104.app980709.Audio539571.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so setStatus must be called first; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String sourceFilename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(getPackagePrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
	    if (sourceFilename != null) {
		    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", sourceFilename);
	    }
	    if (playlistId != null) {
		    intent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
	    broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value, which stays at the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    // LocalBroadcastManager delivers only within this app's process.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while SAVING, so a write in progress is allowed to finish; an
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// If playlist is being loaded in background thread, then stop that thread
		if (status != PlaylistStatus.SAVING && store != null) {
			// Don't interrupt the playlist saving process
			if (store.isLoading() || store.isSaving()) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If playlist is being expanded, then stop the expansion
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            	final long maxAgePeriodMillisecs = intent.getLongExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	Playlist playlist = null;
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			// Load the stored playlist
            		playlist = loadPlaylist(filename, maxAgePeriodMillisecs);
    				// A cancel from any source wins even when loadPlaylist returned a playlist:
    				// currentPlaylist is left unchanged, although AudioService has already been
    				// told of the load.
    				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist != null) {
        				// Broadcast a message to indicate that the playlist has been loaded
        				if (playlist != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Set before sending, so receivers that call getCurrentPlaylist get
        					// the new playlist.
        					currentPlaylist = playlist;
        					broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
        					broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        					broadcaster.sendBroadcast(broadcastIntent);
        				}
    				} else {
            			// Broadcast a message to indicate that the playlist has not been loaded
        				Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a loader
    					// failure without an exception arrives as LOADING.
    					broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS", status.name());
       					broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME", filename);
    					broadcaster.sendBroadcast(broadcastIntent);
            		}
            	}
            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the input
            	// partway through the expansion.
            	Playlist inputPlaylist = currentPlaylist;
            	if (inputPlaylist != null) {
            		final String playlistId = inputPlaylist.id;
            		// Each id defaults to 0, which is not a valid resource, so callers must supply
            		// all four for getStringArray to succeed.
            		final int filesResourceId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID", 0);
        			final int titlesResourceId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID", 0);
        			final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
            		// Needs the flag and a filename that is not empty. A null filename passes this
            		// test, and savePlaylist then answers it with ERROR_SAVING.
            		final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, inputPlaylist.id);
    					return;
    				} else if (inputPlaylist != null) {
    					Resources resources = getResources();
    					if (resources != null) {
    						// Create playlist expander
	    					expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
	    					if (expander != null) {
		    					String[] fileNames = resources.getStringArray(filesResourceId);
		    					String[] titles = resources.getStringArray(titlesResourceId);
		    					String[] descriptions = resources.getStringArray(descriptionsResourceId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		    					// Copies the playback settings so the expanded playlist keeps
		    					// them.
		    					expander.source = inputPlaylist.source;
		    					expander.shuffleMode = inputPlaylist.shuffleMode;
		    					expander.repeatMode = inputPlaylist.repeatMode;
		    					expander.ownerClass = inputPlaylist.ownerClass;
		    					playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
	    					}
    					}
    				}
    				// Checked after expand returns, so a cancel during expansion is reported
    				// instead of a result.
    				if (expander != null && expander.isCancelled()) {
    					// The playlist expansion has been cancelled
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist != null) {
            			// The playlist has been expanded
        				setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is passed the expanded playlist.
    					AudioService.onPlaylistExpanded(playlist);
        				// Broadcast a message to indicate that the playlist has been expanded
        				if (playlist != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
	    					broadcastIntent.putExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        					broadcaster.sendBroadcast(broadcastIntent);
        				}
        				// Save the expanded playlist if requested
        				if (saveAfterExpanding) {
        					// Runs within the same intent, so the status moves from EXPANDED to
        					// SAVING and then to SAVED or ERROR_SAVING, after PLAYLIST_EXPANDED
        					// has already been sent.
        					savePlaylist(playlist, filename);
        				}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
            		}
            	} else {
            		// Reached when no current playlist has been set.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Obtain details of playlist to save
            	final String filename = intent.getStringExtra("com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME");
        		// Saves whatever is current at this moment; a null playlist gives ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
            	// The CANCEL action is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once, while
	 * the worker may still be busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This method has been overridden so that the CANCEL action can be received
		boolean cancelAction = false;
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
	        	cancelled = true;
	        	cancelAction = true;
				if (store != null) {
					// Stop the reading/writing of the playlist
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Stop the expanding of the playlist
					expander.cancel();
				}
			}
		}
		// Call the super method so that the IntentService can still handle any other action requests
		if (cancelAction) {
		    // The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
		    // then does nothing with it.
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
