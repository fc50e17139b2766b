/*
 * Drives the playlist manager services through load, save, expand and cancel jobs by calling their
 * onHandleIntent directly on the test thread. A single receiver, registered before each test,
 * records every manager's broadcasts, and handle then reduces them to the last part of each
 * action. Each manager keeps its playlist in static state that the tests set and read through
 * method references, so one check routine can cover managers whose accessor names differ. A cancel
 * is sent through onStartCommand and affects the jobs handled after it.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' jobs, each started as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by all managers, while action names are built from a per-screen prefix
     * such as P550.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app980709.PlaylistManager.extra.";
    private static final String P550 = "com.mivorio.dev546104.app980709.Audio539550.PlaylistManager.";
    private static final String FILE = "Audio539550_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /**
     * Clears the static playlist first, so each test starts without one.
     */
    @Before
    public void listen() {
        Audio539550_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Seven screens times five broadcast names gives 35 actions under one filter, all recorded
        // into the same list.
        for (String screen : new String[] {"550", "557", "560", "564", "567", "570", "571"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev546104.app980709.Audio539" + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Handles the intent on the service as its worker thread does; returns the broadcasts' last parts. */
    private List<String> handle(IntentService service, Intent intent) throws Exception {
        // Cleared first so the returned names and status() reflect only this call.
        received.clear();
        // onHandleIntent is protected, so it is reached through reflection. getDeclaredMethod
        // finds it only if the concrete manager class declares it itself.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Local broadcasts are posted to the main looper, so they reach the receiver only when it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            String action = broadcast.getAction();
            // Keeps the text after the last dot, for example "...broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    private String status() {
        // Reads the STATUS extra of the latest broadcast; this throws if the handled job sent
        // none.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    /** The empty playlist a screen hands to its manager before asking for an expansion. */
    private Playlist screenPlaylist() {
        // Only the key and play settings are set, with no tracks; the expand job fills the tracks
        // in and keeps the settings, as the ALL_TRACKS assert in the expand test shows.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio539550/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClass = "Audio539550";
        return expander.build();
    }

    /** A playlist built from the arrays, as a screen whose tracks need no expanding builds it. */
    private Playlist builtPlaylist() {
        // Uses the Audio539557 arrays under the Audio539550 key.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio539550/playlist_0";
        return expander.withResources(context, R.array.Audio539557_track_files, R.array.Audio539557_track_titles,
                R.array.Audio539557_track_descriptions, R.array.Audio539557_track_types).build();
    }

    private static Intent intent(String prefix, String action, String fileName) {
        // The action combines the screen prefix with "action." and the job name. CANCEL is built
        // with a null file name.
        Intent intent = new Intent(prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private static Intent expandIntent(String prefix, String fileName) {
        Intent intent = intent(prefix, "EXPAND", fileName);
        // Resource ids of the three-track arrays; SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539557_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539557_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539557_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539557_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Audio539550_PlaylistManager manager550() {
        // The service is only created and never started, since handle invokes its jobs directly.
        return Robolectric.buildService(Audio539550_PlaylistManager.class).create().get();
    }

    @Test
    public void loadWithoutFileOrOfStaleFileIsNotLoaded() throws Exception {
        Audio539550_PlaylistManager service = manager550();
        // With no saved file, the load reports NOT_FOUND both in the broadcast and in the stored
        // status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(service, Audio539550_PlaylistManager.createLoadIntent(context, FILE)));
        assertEquals("NOT_FOUND", status());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio539550_PlaylistManager.readStatus(context));

        Audio539550_PlaylistManager.setCurrentPlaylist(builtPlaylist());
        handle(service, intent(P550, "SAVE", FILE));
        // Backdates the saved file by 2 * 86,400,000 ms, two days, while the load below allows one
        // day at most, so it is reported as STALE.
        new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent load = intent(P550, "LOAD", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(service, load));
        assertEquals("STALE", status());
        assertEquals(PlaylistStatus.STALE, Audio539550_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() throws Exception {
        Audio539550_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager550(), expandIntent(P550, FILE)));
        // The first broadcast, PLAYLIST_EXPANDED, carries the key the screen's playlist was built
        // with.
        assertEquals("Audio539550/playlist_0", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio539550_PlaylistManager.readStatus(context));
        Playlist expanded = Audio539550_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Tone D", expanded.getItem(1).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveThenLoadHandsThePlaylistOn() throws Exception {
        Audio539550_PlaylistManager service = manager550();
        Playlist saved = builtPlaylist();
        // Index 2 is saved with the playlist and must come back from the load.
        saved.setCurrentIndex(2);
        Audio539550_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), handle(service, intent(P550, "SAVE", FILE)));
        assertEquals(PlaylistStatus.SAVED, Audio539550_PlaylistManager.readStatus(context));

        Audio539550_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(service, Audio539550_PlaylistManager.createLoadIntent(context, FILE)));
        assertEquals(PlaylistStatus.FRESH, Audio539550_PlaylistManager.readStatus(context));
        Playlist loaded = Audio539550_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is also handed to AudioService as the same instance.
        assertSame(loaded, AudioService.loadedPlaylist);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().type.isLiveStream());
        // Track 2 is a live stream, and its address must survive the save and load.
        assertEquals("http://127.0.0.1:8000/live", loaded.getUri(2));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Audio539550_PlaylistManager service = manager550();
        Audio539550_PlaylistManager.setCurrentPlaylist(builtPlaylist());
        handle(service, intent(P550, "SAVE", FILE));
        // Sent straight to onStartCommand, as a cancel arriving from a screen would be, instead of
        // being handled as a job.
        service.onStartCommand(intent(P550, "CANCEL", null), 0, 1);

        // The load after the cancel fails with CANCELLED_LOADING; the expansion after it is still
        // cancelled.
        assertEquals(List.of("ERROR"), handle(service, Audio539550_PlaylistManager.createLoadIntent(context, FILE)));
        assertEquals("CANCELLED_LOADING", status());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio539550_PlaylistManager.readStatus(context));
        // A cancelled expansion is reported once, as the cancellation
        assertEquals(List.of("ERROR"), handle(service, expandIntent(P550, FILE)));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio539550_PlaylistManager.readStatus(context));
    }

    /** Each other manager expands and saves a screen's playlist, loads it back, then reports a cancelled expansion once. */
    @Test
    public void everyOtherManagerExpandsSavesLoadsAndCancels() throws Exception {
        // The managers name their accessors differently, some with getStatus or readStatus and one
        // with setLoadedPlaylist, so each is passed in as a method reference.
        check("557", Audio539557_PlaylistManager.class, Audio539557_PlaylistManager::setCurrentPlaylist,
                Audio539557_PlaylistManager::getCurrentPlaylist, Audio539557_PlaylistManager::getStatus);
        check("560", Audio539560_PlaylistManager.class, Audio539560_PlaylistManager::setCurrentPlaylist,
                Audio539560_PlaylistManager::getCurrentPlaylist, Audio539560_PlaylistManager::getStatus);
        check("564", Audio539564_PlaylistManager.class, Audio539564_PlaylistManager::setCurrentPlaylist,
                Audio539564_PlaylistManager::getCurrentPlaylist, Audio539564_PlaylistManager::getStatus);
        check("567", Audio539567_PlaylistManager.class, Audio539567_PlaylistManager::setCurrentPlaylist,
                Audio539567_PlaylistManager::getCurrentPlaylist, Audio539567_PlaylistManager::readStatus);
        check("570", Audio539570_PlaylistManager.class, Audio539570_PlaylistManager::setLoadedPlaylist,
                Audio539570_PlaylistManager::getLoadedPlaylist, Audio539570_PlaylistManager::readStatus);
        check("571", Audio539571_PlaylistManager.class, Audio539571_PlaylistManager::setCurrentPlaylist,
                Audio539571_PlaylistManager::getCurrentPlaylist, Audio539571_PlaylistManager::getStatus);
    }

    private void check(String screen, Class<? extends IntentService> type, Consumer<Playlist> setCurrent,
                       Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        // For screen "560", this gives the prefix "...Audio539560.PlaylistManager." and the file
        // "Audio539560_playlist.json".
        String prefix = "com.mivorio.dev546104.app980709.Audio539" + screen + ".PlaylistManager.";
        String file = "Audio539" + screen + "_playlist.json";
        IntentService service = Robolectric.buildService(type).create().get();
        setCurrent.accept(screenPlaylist());
        // The screen is used as the assertion message, so a failure names the manager.
        assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, expandIntent(prefix, file)));
        // Cleared before loading, so the three tracks checked below can only come from the file.
        setCurrent.accept(null);
        // Built with intent() instead of a load factory, so no maximum age is passed.
        assertEquals(screen, List.of("PLAYLIST_LOADED"), handle(service, intent(prefix, "LOAD", file)));
        assertEquals(screen, PlaylistStatus.FRESH, status.apply(context));
        assertEquals(screen, 3, current.get().size());
        // Start id 1 on this manager; its cancel is expected to stop the next expansion.
        service.onStartCommand(intent(prefix, "CANCEL", null), 0, 1);
        assertEquals(screen, List.of("ERROR"), handle(service, expandIntent(prefix, file)));
        assertEquals(screen, "CANCELLED_EXPANDING", status());
        assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status.apply(context));
        // Leaves the static playlist empty, so it does not reach the next manager or test.
        setCurrent.accept(null);
        assertNull(current.get());
    }
}
