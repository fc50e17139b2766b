package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so LOAD, EXPAND
 * and SAVE never overlap; CANCEL is acted on early in onStartCommand on the main thread, which is
 * why the loader, expander and cancel flag are volatile.
 */
public class Audio539570_PlaylistManager extends IntentService {
  // Loaded playlist
  private static Playlist loadedPlaylist;

  // Current status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // For broadcasting status messages to main activity
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * Key under which the status name is stored in shared preferences; readStatus parses it back
   * with valueOf, so renaming an enum constant breaks reading any stored value.
   */
  private static final String KEY_STATUS = "STATUS";

  private static final String PREFERENCES_NAME = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager";

  // Non-null if loading a playlist
  private volatile Playlist.PlaylistLoader loader;

  // Non-null if expanding a playlist
  private volatile Playlist.PlaylistExpander expander;

  // Cancelled?
  private volatile boolean cancelled;

  /**
   * Creates a command to load a playlist
   * @param context Context - the context
   * @param filename String - the playlist file to load
   * @return Intent - the command to load a playlist
   */
  static Intent createLoadIntent (Context context, final String filename) {

    // Create specifically-targeted intent
    Intent intent = new Intent (ACTION_LOAD, null, context,
      Audio539570_PlaylistManager.class);
    // The loader opens this filename relative to the service context; it must not be null or
    // empty, otherwise the LOAD handler skips loading and reports ERROR_LOADING.
    intent.putExtra (EXTRA_FILENAME, filename);
    // A max age of 0 turns the staleness check off, so the locally stored copy is always parsed
    // however old it is; without this extra, onHandleIntent uses 86400000 ms (24 hours).
    intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;

  }

  private static final String ACTION_LOAD = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.LOAD";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app980709.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app980709.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev546104.app980709.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.PLAYLIST_ID";


  /**
   * Constructor
   */
  public Audio539570_PlaylistManager () {
    // This name is given to the IntentService worker thread.
    super ("Audio539570_PlaylistManager");
  }

  /**
   * Loads a given playlist file
   * @param filename String - playlist filename to load
   * @param desiredMaxAgeMillis long - maximum age of locally-stored copy, milliseconds
   * @return Playlist instance if successful, or null
   */
  private Playlist loadPlaylist (String filename, long desiredMaxAgeMillis) {

    // Stays null when the copy is stale, the loader is cancelled or failed, or an exception is caught;
    // the caller treats null as "not loaded".
    Playlist playlist = null;

    // Create loader
    loader = new Playlist.PlaylistLoader ();
    if (loader != null) {

      try {

        // Open playlist
        long currentTimeMillis = System.currentTimeMillis ();
        // The time is read before opening, so any delay inside open is not counted in the age of
        // the copy.
        loader.load (Audio539570_PlaylistManager.this, filename);

        // Not cancelled or failed?
        if (!loader.isCancelled () && !loader.isFailed ()) {

          // Check age of locally-stored playlist
          long ageMillis = (currentTimeMillis - loader.lastModified);
          // Example: with a max age of 86400000 and a copy loaded 90000000 ms ago, the copy is
          // STALE. A negative age, meaning a load time in the future, also counts as stale so that
          // clock changes cannot keep a copy forever.
          if ((desiredMaxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > desiredMaxAgeMillis))) {

            // Too old
            setStatus (PlaylistStatus.STALE);

          } else {

            // Parse playlist
            playlist = loader.createPlaylist (Audio539570_PlaylistManager.this);
            // The status is set to FRESH before the audio service is given the playlist, even when
            // parse returns null.
            setStatus (PlaylistStatus.FRESH);

            // Give playlist to audio service
            AudioService.onPlaylistLoaded (playlist);

          } // End if it wasn't too old

        } // End if not cancelled and not failed

      } catch (FileNotFoundException e) {

        // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can tell
        // the two apart.
        setStatus (PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace ();
        setStatus (PlaylistStatus.ERROR_LOADING);
      } // End try/catch

    } // End if loader instantiated

    // Return playlist
    return (playlist);

  }

  /**
   * Reads current playlist manager status out of preferences
   * @param context ContextWrapper - the application context
   * @return PlaylistStatus enum value
   */
  static PlaylistStatus readStatus (ContextWrapper context) {

    // If no status has ever been saved, the result is UNKNOWN.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // Try to get shared preferences
    SharedPreferences preferences =
      context.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);

    // Got any?
    if (preferences != null) {

      // Got the status?
      if (preferences.contains (KEY_STATUS)) {

        // Get new value
        result = PlaylistStatus.valueOf (preferences.getString (KEY_STATUS, PlaylistStatus.UNKNOWN.name ()));

      } // End if status exists

    } // End if got preferences

    // Return result
    return (result);

  }

  /**
   * Gets the broadcast action prefix
   * @return String prefix
   */
  public static String getActionPrefix () {
    // Shared prefix of the action and broadcast strings below, for receivers that match on it.
    return ("com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.");
  }

  /**
   * Sets current loaded playlist
   * @param playlist Playlist instance, or null
   */
  static void setLoadedPlaylist (Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private static final String ACTION_SAVE = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.SAVE";

  /**
   * Saves given playlist
   * @param playListToSave Playlist instance to save
   * @param filename String - filename to save to
   */
  private void savePlaylist (Playlist playListToSave, String filename) {

    // Got input?
    if ((playListToSave != null) && (filename != null) && (!"".equals (filename))) {

      // Update status
      setStatus (PlaylistStatus.SAVING);

      // Build loader from playlist
      loader = new Playlist.PlaylistLoader (playListToSave);

      // No loader, nothing more to do
      if (loader == null) {
        // The status stays SAVING here and no error is broadcast.
        return;
      }

      try {

        // Save playlist
        loader.save (this, filename);
        // The status is persisted as SAVED before the broadcast, so a receiver that calls
        // readStatus sees SAVED.
        setStatus (PlaylistStatus.SAVED);

        // Broadcast save completed
        sendPlaylistSaved (filename);

        // Done
        return;

      } catch (IOException e) {
        // The catch falls through to the ERROR_SAVING path below, as do null or empty inputs.
        e.printStackTrace ();
      } // End try/catch

    } // End if inputs specified

    // We're here because of error
    setStatus (PlaylistStatus.ERROR_SAVING);

    // Send error info
    sendError (filename, null);

  }

  /**
   * Sets current status
   * @param newStatus PlaylistStatus enum value
   */
  private void setStatus (PlaylistStatus newStatus) {

    // Update instance
    status = newStatus;

    // Save status name
    putStatus (KEY_STATUS, newStatus);

  }

  /**
   * Sends a "playlist saved" event
   */
  private void sendPlaylistSaved (String filename) {

    // Create intent
    Intent broadcastIntent = new Intent ();
    // Broadcasts go through the local broadcaster created in onCreate, so they must not be sent
    // before onCreate has run.
    broadcastIntent.setAction (ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

    // Add filename
    broadcastIntent.putExtra (EXTRA_FILENAME, filename);

    // Broadcast event
    broadcaster.sendBroadcast (broadcastIntent);

  }

  private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Writes given playlist manager status to preferences
   * @param key String - preference key
   * @param status PlaylistStatus - status to save
   */
  private void putStatus (String key, PlaylistStatus status) {

    // Try to get shared preferences
    SharedPreferences preferences =
      getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);

    // Got any?
    if (preferences != null) {

      // Open editor
      SharedPreferences.Editor editor = preferences.edit ();
      // commit writes synchronously, so another component calling readStatus right after this sees
      // the new value.
      if (editor != null) {

        // Put status
        editor.putString (key, status.name ());

        // Save to preferences
        editor.commit ();

      } // End if editor instantiated

    } // End if we have preferences
    
  }

  /**
   * Sends an error broadcast event
   * @param filename String - playlist filename if this is a loading problem
  @param playlistId String - playlist ID if this is an expanding problem
   */
  private void sendError (String filename, final String playlistId) {

    // Create intent
    Intent broadcastIntent = new Intent ();
    // The EXTRA_STATUS value is the current status, so callers set the failure status before
    // calling this method.
    broadcastIntent.setAction (ACTION_ERROR);
    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

    // Add status value
    broadcastIntent.putExtra (EXTRA_STATUS, status.name ());

    // Got filename?
    if (filename != null)
    {
      // Add filename
      broadcastIntent.putExtra (EXTRA_FILENAME, filename);
    }

    // Got playlist ID?
    if (playlistId != null)
    {
      // Add ID
      broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
    }

    // Broadcast event
    broadcaster.sendBroadcast (broadcastIntent);

  }

  /**
   * Gets last-loaded playlist
   * @return Playlist instance, or null
   */
  static Playlist getLoadedPlaylist () {
    return (loadedPlaylist);
  }

  private static final String ACTION_CANCEL = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.CANCEL";

  /**
   * Tests whether currently expanding a playlist
   * @param context ContextWrapper - context
   * @return boolean true if expanding a playlist
   */
  static boolean isExpanding (ContextWrapper context) {
    // These checks read the persisted status, so they work from other components without binding
    // to the service; a status left over from a killed process stays until the next setStatus
    // call.
    return (readStatus (context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Tests whether currently loading or expanding a playlist
   * @param context ContextWrapper - context
   * @return boolean true if loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding (ContextWrapper context) {

    PlaylistStatus status = readStatus (context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

  }

  /**
   * Tests whether playlist manager is currently saving or expanding a playlist
   * @param context ContextWrapper - context
   * @return boolean true if saving or expanding a playlist
   */
  static boolean isSavingOrExpanding (ContextWrapper context) {

    PlaylistStatus status = readStatus (context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

  }

  /**
   * Called when playlist manager is first created
   */
  @Override
  public void onCreate () {

    // Inherit
    super.onCreate ();

    // Create broadcaster
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance (this);
  }

  /**
   * Called when playlist manager is shutting down
   */
  @Override
  public void onDestroy () {

    // Interrogating playlist from file?
    if (status != PlaylistStatus.SAVING) {

      // While saving, the loader is left running so the file write is not cut short.
      if ((loader != null) && (loader.isLoading () || loader.isSaving ())) {
        // Setting the state to CANCELLED rather than calling a method; loadPlaylist checks isCancelled
        // after open.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

    }

    // Expanding tracks?
    if ((expander != null) &&
        (expander.isRunning () || expander.isPending ())) {
      // Cancelling here makes the isCancelled check in the EXPAND handler report
      // CANCELLED_EXPANDING.
      expander.cancel ();
    }

    // Inherit
    super.onDestroy ();

  }

  private static final String ACTION_EXPAND = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app980709.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app980709.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_ERROR = "com.mivorio.dev546104.app980709.Audio539570.PlaylistManager.broadcast.ERROR";

  /**
   * Override to handle intents
   * @param intent Intent to handle
   */
  @Override
  protected void onHandleIntent (Intent intent) {

    // Got an intent?
    if (intent != null) {

      // Get action
      String action = intent.getAction ();

      // Load?
      if (ACTION_LOAD.equals (action)) {

        // Update status
        setStatus (PlaylistStatus.LOADING);

        // Get filename and max age
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        // When the extra is absent, the default max age is 24 hours; createLoadIntent always
        // passes 0.
        long desiredMaxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
          86400000L);

        // Probably a valid filename?
        if ((filename != null) && (!"".equals (filename))) {

          // Load playlist
          Playlist playlist = loadPlaylist (filename, desiredMaxAgeMillis);

          // Was it cancelled?
          if (cancelled || (loader != null && loader.isCancelled ()) ||
            (expander != null && expander.isCancelled ())) {

            // Update status
            setStatus (PlaylistStatus.CANCELLED_LOADING);

            // We're done
            sendError (filename, null);
            return;

          } // End if cancelled

          // Got a playlist?
          if (playlist != null) {

            // Examine results
            if (playlist != null) {

              // Create intent
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction (ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

              // Remember playlist
              loadedPlaylist = playlist;

              // Add playlist source
              broadcastIntent.putExtra (EXTRA_FILENAME, filename);
              // Receivers get only the filename and ID; the playlist itself is read through
              // getLoadedPlaylist.
              broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

              // Broadcast event
              broadcaster.sendBroadcast (broadcastIntent);

            } // End if found playlist

            // Finished loading
            return;

          } // End if got playlist from file

          // Create intent
          Intent broadcastIntent = new Intent ();
          // Reached when the copy was stale, the file was missing or an error occurred;
          // EXTRA_STATUS tells which.
          broadcastIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

          // Add status
          broadcastIntent.putExtra (EXTRA_STATUS, status.name ());

          // Add filename
          broadcastIntent.putExtra (EXTRA_FILENAME, filename);

          // Broadcast event
          broadcaster.sendBroadcast (broadcastIntent);

          // Done
          return;

        } // End if filename is valid

        // Update status
        setStatus (PlaylistStatus.ERROR_LOADING);

        // Send error broadcast
        sendError (filename, null);

        // Finished
        return;

      } // End if loading

      // Expand tracks?
      if (ACTION_EXPAND.equals (action)) {

        // Update status
        setStatus (PlaylistStatus.EXPANDING);

        // Let's not inadvertently change this
        final Playlist templatePlaylist = loadedPlaylist;

        // Got a playlist to expand?
        if (templatePlaylist != null) {

          // Initialize parts of error broadcast
          String playlistId = templatePlaylist.id;

          // Get resource IDs
          int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
          // A missing resource ID defaults to 0, and getStringArray throws for 0, so all four
          // extras are required.
          int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

          // Get filename
          String saveFilename = intent.getStringExtra (EXTRA_FILENAME);

          // Get flag whether we should save
          boolean save = (!("".equals (saveFilename)) &&
            intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false));

          // Stays null when no resources or expander are available, which leads to ERROR_EXPANDING
          // below.
          Playlist expandedPlaylist = null;

          // Cancelled?
          if (cancelled)
          {
            // Update status
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);

            // The cancelled flag stays set for the rest of the service's life, so later intents in
            // the same queue are refused too.
            sendError (null, templatePlaylist.id);
            return;
          }
          else if (templatePlaylist != null)
          {
            // Got resources instance?
            Resources resources = getResources ();
            if (resources != null) {

              // Initailize expander
              expander = new Playlist.PlaylistExpander (templatePlaylist.id,
                templatePlaylist.title);
              // The four roots below are copied from the template before expand, since the
              // expander resolves array entries against them.
              if (expander != null) {

                // Get string arrays for expansion
                String[] files = resources.getStringArray (filesResId);
                String[] titles = resources.getStringArray (titlesResId);
                String[] descriptions = resources.getStringArray (descriptionsResId);
                String[] trackTypeCodes = resources.getStringArray (trackTypesResId);

                // Clone source, modes and owner
                expander.source = templatePlaylist.source;
                expander.shuffleMode = templatePlaylist.shuffleMode;
                expander.repeatMode = templatePlaylist.repeatMode;
                expander.ownerClass = templatePlaylist.ownerClass;

                // Expand
                expandedPlaylist = expander.expand (files, titles, descriptions, trackTypeCodes).build ();

              } // End if got expander

            } // End if got resources

          } // End if got playlist to clone

          // Expander cancelled?
          if ((expander != null) && expander.isCancelled ())
          {
            // Update status
            setStatus (PlaylistStatus.CANCELLED_EXPANDING);

            // Finished
            sendError (null, playlistId);
            return;
          }

          // Successfully expanded?
          if (expandedPlaylist != null) {

            // Update status
            setStatus (PlaylistStatus.EXPANDED);

            // Give playlist to audio service
            AudioService.onPlaylistExpanded (expandedPlaylist);


            // Got new playlist?
            if (expandedPlaylist != null) {

              // Create intent
              Intent broadcastIntent = new Intent ();
              broadcastIntent.setAction (ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

              // Replace loaded playlist
              loadedPlaylist = expandedPlaylist;

              // Add playlist info

              broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);

              // Broadcast event
              broadcaster.sendBroadcast (broadcastIntent);

            } // End if got new playlist

            // Save?
            if (save) {
              // A save failure changes the status from EXPANDED to ERROR_SAVING after EXPANDED has
              // already been broadcast.
              savePlaylist (expandedPlaylist, saveFilename);
            }

          } else {

            // Update status
            setStatus (PlaylistStatus.ERROR_EXPANDING);

            // Send error broadcast
            sendError (null, playlistId);

          } // End if expansion successful or otherwise

          // Done
          return;

        } // End if got playlist to expand

        // Nothing to expand
        setStatus (PlaylistStatus.ERROR_EXPANDING);
        // No loaded playlist means there is no ID to report, so both extras are left out.
        sendError (null, null);

        // Done
        return;

      } // End if expanding


      // Save?
      if (ACTION_SAVE.equals (action)) {

        // Update status
        setStatus (PlaylistStatus.SAVING);

        // Get filename
        String filename = intent.getStringExtra (EXTRA_FILENAME);

        // Save
        savePlaylist (loadedPlaylist, filename);

        // Done
        return;

      } // End if save

      // Cancel?
      if (ACTION_CANCEL.equals (action)) {

        // Nothing to do
        return;

      } // End if cancelling
        

    } // End id intent given

  }

  /**
   * Called when playlist manager has started up
   * @param intent Intent that got us started
   * @param flags int startup flags
   * @param startId int startup ID
   * @return int result of super class's onStartCommand
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {

    // Got intent?
    if (intent != null) {

      // Cancelled?
      if (ACTION_CANCEL.equals (intent.getAction ())) {

        // Remember cancellation
        cancelled = true;

        // Loading?
        if (loader != null) {
          // Runs on the main thread while onHandleIntent may be in progress; the worker sees the
          // cancelled state through the volatile fields.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Expanding?
        if (expander != null) {
          expander.cancel ();
        }

        // Shut down
        stopSelf ();

      } // End if cancelling

    }

    // The CANCEL intent is still queued and reaches onHandleIntent, which returns without doing
    // anything.
    return (super.onStartCommand(intent, flags, startId));

  }
}
