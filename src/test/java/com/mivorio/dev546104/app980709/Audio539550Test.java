/*
 * Robolectric tests of Audio539550 driven as a user would drive it. Taps on rows, transport
 * buttons, seek bar, indicators and menu entries act on the bound AudioService, and each test
 * checks both the service's state and the screen. Before each test the harness starts a new
 * process with Audio539550_PlaylistManager and the current playlist is cleared; after it, screens
 * close and DataSource is reset. The default playlist has three 3-second tones: A, C sharp and E.
 * Tests under the mcc999 qualifier get a playlist whose feed a class-wide local server on port
 * 45395 expands into feedEntries episode rows.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev546104.app980709.ScreenHarness.list;
import static com.mivorio.dev546104.app980709.ScreenHarness.optionsMenu;
import static com.mivorio.dev546104.app980709.ScreenHarness.seek;
import static com.mivorio.dev546104.app980709.ScreenHarness.shownDrawable;
import static com.mivorio.dev546104.app980709.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


/** Audio539550's jobs, each through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539550Test {

    private final ScreenHarness h = new ScreenHarness();
    private AudioService service;

    @Before
    public void bindableService() {
        h.newProcess(Audio539550_PlaylistManager.class);
        service = h.service;
        // Clears the static current playlist, so one test's playlist does not carry into the next.
        Audio539550_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void closeScreens() {
        h.closeScreens();
        // Also drops the file descriptor transform that the failure test sets.
        DataSource.reset();
    }

    /** The screen as the home screen's first row starts it, with the extras given. */
    private ActivityController<Audio539550> open(int autoPlayTrack) {
        // AutoPlayTrack is added only for a non-negative index, so -1 means no extra.
        Intent intent = ScreenHarness.fromHome(0);
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        return h.open(Audio539550.class, intent);
    }

    private ActivityController<Audio539550> open() {
        return open(-1);
    }

    private void tapRow(Audio539550 screen, int position) {
        // The row must already be laid out; otherwise the holder lookup gives null.
        h.tap(list(screen).findViewHolderForAdapterPosition(position).itemView);
    }

    private static int nowPlayingMark(Audio539550 screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_now_playing).getVisibility();
    }

    @Test
    public void showsItsPlaylistRows() {
        Audio539550 screen = open().get();
        // Three rows in the default playlist.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        View row = list(screen).getChildAt(1);
        assertEquals("Tone C sharp", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Three seconds at 554 Hz", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone C sharp", service.getCurrentItem().title);
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        // The 3000 ms length formats as "0:03" (3000 / 1000 = 3 s) and becomes the seek bar's
        // maximum.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list(screen).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());
        // A playing service is in the foreground with a notification; the stop test checks it is
        // gone.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        h.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        h.tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        // From row 0, next goes to row 1 and prev comes back, and playback keeps running.
        h.tap(screen, R.id.next);
        assertEquals("Tone C sharp", service.getCurrentItem().title);
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        h.tap(screen, R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void theSeekBarSeeks() {
        Audio539550 screen = open().get();
        tapRow(screen, 2);
        // Seeks to 2000 ms; deliver runs the pending work so the service position and the label,
        // "0:02", catch up.
        seek(screen, 2000);
        h.deliver();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithIndicatorsAndSavedModes() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        // The harness holds the shared check of both indicators and the saved modes.
        h.shuffleTogglesAndRepeatCycles(screen);
    }

    @Test
    public void menuStopsSharesSetsModesAndTellsOfNoCurrentTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 1);
        h.menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C sharp", share.getStringExtra(Intent.EXTRA_TEXT));

        h.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        h.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        h.menu(screen, R.id.repeat_mode_single);
        // The chosen modes are also saved as enum names under REPEAT_MODE and PLAYLIST_MODE.
        assertEquals("ONE_TRACK", h.modes().getString("REPEAT_MODE", null));
        h.menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", h.modes().getString("PLAYLIST_MODE", null));

        h.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        h.menu(screen, R.id.stop);
        // Stopping shows play again, resets the time to "0:00" and leaves the foreground.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        // The service plays row 2 as soon as the screen has bound, with no tap.
        open(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void listPositionAndModesSurviveRecreation() {
        ActivityController<Audio539550> controller = open();
        tapRow(controller.get(), 1);
        // One tap on each indicator: shuffle on, and repeat to ONE_TRACK.
        h.tap(controller.get(), R.id.indicator_shuffle);
        h.tap(controller.get(), R.id.indicator_repeat);
        // Recreation runs destroy and create with saved state; deliver then lets the new screen
        // bind and refresh.
        controller.recreate();
        h.deliver();
        Audio539550 screen = controller.get();
        // listIndex 0 and currentTrack 1 are what the screen stored in its own preferences.
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shownDrawable(screen, R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Plays the track to its end (3 s). */
    private void playToEnd() {
        // Advances the main looper 3100 ms, just past the 3000 ms track, so its end is reached.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        h.deliver();
    }

    @Test
    public void anEndedTrackGoesOnAsTheRepeatModeSays() {
        Audio539550 screen = open().get();
        tapRow(screen, 2);
        h.tap(screen, R.id.indicator_repeat); // ONE_TRACK: the track plays again
        playToEnd();
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        h.tap(screen, R.id.indicator_repeat); // ALL_TRACKS: past the last comes the first
        playToEnd();
        assertEquals("Tone A", service.getCurrentItem().title);
        h.tap(screen, R.id.indicator_repeat); // OFF: playback ends after the last
        // With repeat off, the last row is started again, so nothing follows when it ends.
        tapRow(screen, 2);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTransientFocusLossPausesAndResumesUnlessTheUserPaused() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        // A transient loss pauses playback, which the play button shows, and the gain resumes it.
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A pause by the user during the loss must hold over the later gain.
        h.tap(screen, R.id.pause);
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    /** Serves 550's test feed (the mcc999 arrays): as many entries as feedEntries says. */
    private static HttpServer feedServer;
    /**
     * Volatile because the server's handler thread reads the count the test thread sets.
     */
    private static volatile int feedEntries;

    @BeforeClass
    public static void serveFeed() throws Exception {
        // One server for the whole class; each request builds the feed from the current
        // feedEntries, so a test can change the count between expansions.
        feedServer = ScreenHarness.serve(45395, "/Audio539550/feed.xml",
                exchange -> ScreenHarness.reply(exchange, 200, ScreenHarness.feed(45395, feedEntries)));
    }

    @AfterClass
    public static void stopFeed() {
        feedServer.stop(0);
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsTheFeedAgain() {
        feedEntries = 2;
        Audio539550 screen = open().get();
        // Two non-feed rows plus two episodes make four; with three entries, refresh gives five.
        assertEquals(4, list(screen).getAdapter().getItemCount());
        feedEntries = 3;
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the item has an action view, which is removed once the new rows
        // are delivered.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        h.deliver();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void thePlaylistIsSavedOnStopAndLoadedOnTheNextStart() {
        feedEntries = 2;
        ActivityController<Audio539550> first = open();
        tapRow(first.get(), 2);
        // Pausing and stopping the screen saves the playlist to Audio539550_playlist.json.
        first.pause().stop();
        h.deliver();
        assertTrue(h.app.getFileStreamPath("Audio539550_playlist.json").exists());
        first.destroy();

        feedEntries = 0; // an expansion now would give other rows than the saved ones
        bindableService(); // a new service and manager, as in a new process
        Audio539550 second = open().get();
        // Four rows, with Episode 2 last, show the rows came from the saved file and not from the
        // empty feed; the now-playing mark is back on row 2.
        assertEquals(4, list(second).getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) list(second).getAdapter()).getItem(3).title);
        assertEquals(View.VISIBLE, nowPlayingMark(second, 2));
        assertEquals(View.INVISIBLE, nowPlayingMark(second, 0));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void trackInfoPendingWhenTheScreenIsRecreatedIsShownByTheNewScreen() throws Exception {
        feedEntries = 2;
        ActivityController<Audio539550> controller = open();
        // Asks for row 0's track info, which is still pending when the screen is recreated.
        ScreenHarness.chooseFromRowMenu(controller.get(), list(controller.get()).getChildAt(0), R.string.audio_context_menu_track_info);
        controller.recreate(); // the playlist is loaded again
        // Android shows the restored progress dialog again, which Robolectric's recreate leaves out
        controller.get().showDialog(3);
        // deliver lets the pending result reach the new screen's dialog.
        h.deliver();
        assertEquals("Tone A", text(ScreenHarness.infoDialog(), R.id.title_text));
    }

    @Test
    public void aTrackThatFailsIsToldAndSkippedUntilEveryTrackFailed() throws Exception {
        // An asset's data source is told by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // broken is track_2.wav's source; the provider gives it no media info, so it fails, while
        // every other source lasts 3000 ms.
        DataSource broken = DataSource.toDataSource("asset@"
                + h.app.getAssets().openFd("Audio539550/track_2.wav").getStartOffset());
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                source.equals(broken) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio539550 screen = open().get();
        tapRow(screen, 1);
        // Tapping the failing row 1 skips on to row 2, Tone E, which plays.
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone E", text(screen, R.id.track_title));

        // From here every source fails.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> null);
        tapRow(screen, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After every track has failed, playback ends Stopped and errorCount reads 3.
        assertEquals(3, service.errorCount);
    }
}
