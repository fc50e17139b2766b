/*
 * Robolectric tests for Audio539557 as the home screen's second row starts it. They cover its
 * rows, playback controls, options-menu modes, track info, the ringtone requests and the share
 * that its row menu starts, and a feed-backed playlist under the mcc999 qualifier. Before each
 * test, bindableService() sets up a new process in the harness and clears the manager's static
 * current playlist, so no playlist carries over from an earlier test. close() shuts the screens,
 * stops any local server and resets the DataSource transform, so one test's metadata keys do not
 * affect the next.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev546104.app980709.ScreenHarness.chooseFromRowMenu;
import static com.mivorio.dev546104.app980709.ScreenHarness.feed;
import static com.mivorio.dev546104.app980709.ScreenHarness.infoDialog;
import static com.mivorio.dev546104.app980709.ScreenHarness.list;
import static com.mivorio.dev546104.app980709.ScreenHarness.optionsMenu;
import static com.mivorio.dev546104.app980709.ScreenHarness.reply;
import static com.mivorio.dev546104.app980709.ScreenHarness.serve;
import static com.mivorio.dev546104.app980709.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Audio539557's jobs, each through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539557Test {
    /**
     * Prefix of the ringtone service's extra names; the tests append "RINGTONE_TYPE" and
     * "AUDIO_ITEM".
     */
    private static final String RINGTONE = "com.mivorio.dev546104.app980709.SetRingtoneService.";

    private final ScreenHarness h = new ScreenHarness();
    private AudioService service;
    private HttpServer server;

    @Before
    public void bindableService() {
        h.newProcess(Audio539557_PlaylistManager.class);
        service = h.service;
        // The playlist is static state that outlives a test in the same JVM, so it is cleared
        // here.
        Audio539557_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void close() {
        h.closeScreens();
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform that trackInfoOfAnAsset installs.
        DataSource.reset();
    }

    /** The screen as the home screen's second row starts it. */
    private ActivityController<Audio539557> open() {
        return h.open(Audio539557.class, ScreenHarness.fromHome(1));
    }

    private static String rowText(Audio539557 screen, int position, int id) {
        return ((TextView) list(screen).getChildAt(position).findViewById(id)).getText().toString();
    }

    private void tapRow(Audio539557 screen, int position) {
        h.tap(list(screen).getChildAt(position));
    }

    /** Long-presses the row for its context menu and picks the entry of the group. */
    private void rowMenu(Audio539557 screen, int position, int group) {
        // Entries are picked by group id, not by title. Groups used here: 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share, 6 track info.
        chooseFromRowMenu(screen, list(screen).getChildAt(position), item -> item.getGroupId() == group, "of group " + group);
        // Delivers the work the choice posted before the test inspects its result.
        h.deliver();
    }

    /** The requests to set a sound that the screen started. */
    private List<Intent> ringtoneRequests() {
        return h.startedFor(SetRingtoneService.class);
    }

    @Test
    public void showsItsPlaylistRows() {
        Audio539557 screen = open().get();
        // Three shipped rows; nothing plays yet, so the bar shows "No track".
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Tone D", rowText(screen, 1, R.id.row_title));
        assertEquals("Three seconds at 587 Hz", rowText(screen, 1, R.id.row_description));
        assertEquals("Local stream", rowText(screen, 2, R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio539557 screen = open().get();
        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone D", service.getCurrentItem().title);
        assertEquals("Tone D", text(screen, R.id.track_title));
        // The track's three-second length is formatted as "0:03".
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list(screen).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        Audio539557 screen = open().get();
        tapRow(screen, 0);
        // Starts on row 0; the harness check expects "Tone E low" and "Tone D" around the next and
        // previous steps.
        h.pausePlayNextPreviousAndSeek(screen, "Tone E low", "Tone D");
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithTheirIndicators() {
        Audio539557 screen = open().get();
        tapRow(screen, 0);
        h.shuffleTogglesAndRepeatCycles(screen);
    }

    @Test
    public void menuStopsSharesAndSetsModes() {
        Audio539557 screen = open().get();
        tapRow(screen, 1);
        h.menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D", share.getStringExtra(Intent.EXTRA_TEXT));

        h.menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        h.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        h.menu(screen, R.id.repeat_mode_off);
        // Repeat off is stored in the modes preferences as the text "OFF".
        assertEquals("OFF", h.modes().getString("REPEAT_MODE", null));

        h.menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));

        // Its shipped tracks hold no feed, so it offers no refresh.
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
    }

    /** Serves 557's test feed (the mcc999 arrays) with the given number of entries. */
    private void feedServer(int[] entries) throws Exception {
        // The fixed port serves the feed that the mcc999 resources point at. entries is read on
        // every request, so a test can change the entry count between fetches.
        server = serve(45557, "/Audio539557/feed.xml", exchange -> reply(exchange, 200, feed(45557, entries[0])));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsTheFeedAgain() throws Exception {
        int[] entries = {2};
        feedServer(entries);
        Audio539557 screen = open().get();
        // Two feed entries give 4 rows, and three give 5, so each feed entry adds one row.
        assertEquals(4, list(screen).getAdapter().getItemCount());
        entries[0] = 3;
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item carries an action view while the refresh runs, and the view is removed
        // once the new feed has been delivered.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        h.deliver();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void thePlaylistIsSavedOnStopAndLoadedOnTheNextStart() throws Exception {
        feedServer(new int[] {2});
        ActivityController<Audio539557> first = open();
        // The server is stopped before the save, so the second start can get its feed rows only
        // from the saved file; null keeps close() from stopping it again.
        server.stop(0);
        server = null;
        tapRow(first.get(), 1);
        // Pausing and stopping the screen is what writes the playlist file checked below.
        first.pause().stop();
        h.deliver();
        assertTrue(h.app.getFileStreamPath("Audio539557_playlist.json").exists());
        first.destroy();

        // Calling the setup again gives a new service and a cleared manager, so the second screen
        // must load the playlist from disk.
        bindableService(); // a new service and manager, as in a new process
        Audio539557 second = open().get();
        assertEquals(4, list(second).getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) list(second).getAdapter()).getItem(3).title);
        // The playing row saved by the first screen is marked again on the second.
        assertEquals(View.VISIBLE, list(second).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        // Every descriptor maps to the same key "asset", so the metadata added under it is found
        // for whichever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tester");
        Audio539557 screen = open().get();
        rowMenu(screen, 0, 6);
        Dialog dialog = infoDialog();
        String eol = System.lineSeparator();
        assertEquals("Tone E low" + eol + eol + "The Tester", text(dialog, R.id.title_text));
        assertEquals("Two seconds at 330 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUntaggedAssetShowsItsTitleAndDescription() throws Exception {
        Audio539557 screen = open().get();
        rowMenu(screen, 0, 6);
        Dialog dialog = infoDialog();
        assertEquals("Tone E low", text(dialog, R.id.title_text));
        assertEquals("Two seconds at 330 Hz", text(dialog, R.id.description_text));
        // An asset without tags still shows its title and description, and raises no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        server = serve(0, "/7.html",
                exchange -> reply(exchange, 200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>"));
        Audio539557 screen = open().get();
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(2).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        rowMenu(screen, 2, 6);
        Dialog dialog = infoDialog();
        String eol = System.lineSeparator();
        assertEquals("Local stream" + eol + eol + "Artist - Song", text(dialog, R.id.title_text));
        // The status lines come in a fixed order: status, listeners with unique count, peak, max,
        // bitrate.
        assertEquals("Status: online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
                + "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void rowMenuSetsRingtoneNotificationAndAlarmSoundsAndShares() {
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio539557 screen = open().get();
        rowMenu(screen, 1, 1);
        rowMenu(screen, 1, 2);
        rowMenu(screen, 0, 3);
        // The request types match RingtoneManager's ringtone (1), notification (2) and alarm (4)
        // for groups 1, 2 and 3.
        int[] types = {1, 2, 4};
        String[] titles = {"Tone D", "Tone D", "Tone E low"};
        assertEquals(3, ringtoneRequests().size());
        for (int i = 0; i < 3; i++) {
            Intent request = ringtoneRequests().get(i);
            assertEquals(types[i], request.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
            assertEquals(titles[i], ((AudioItem) request.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        }

        // A live stream has no end to save as a sound.
        rowMenu(screen, 2, 3);
        // The count stays at 3, so the refused choice started no request.
        assertEquals(3, ringtoneRequests().size());
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        rowMenu(screen, 2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 2 keeps its shipped uri here, and the shared text for a stream carries that uri
        // after the title.
        assertEquals("Listening to Local stream http://127.0.0.1:8000/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
