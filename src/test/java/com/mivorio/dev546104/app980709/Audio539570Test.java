/*
 * Robolectric tests for Audio539570 as the home screen's third row starts it. Its row menu is an
 * AlertDialog list, so this class picks entries by their label. open() stores the controller, the
 * screen and its RecyclerView in fields that row(), chooseFromRowMenu and the tests read, so each
 * test calls open() first. bindableService() gives each test a new process and clears the
 * manager's static loaded playlist. The tests cover playback, the shuffle and repeat indicators
 * with their toasts, the options menu, track info, sounds gated by the write-settings grant, and
 * refresh and saving of a feed playlist.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.mivorio.dev546104.app980709.ScreenHarness.feed;
import static com.mivorio.dev546104.app980709.ScreenHarness.idle;
import static com.mivorio.dev546104.app980709.ScreenHarness.infoDialog;
import static com.mivorio.dev546104.app980709.ScreenHarness.list;
import static com.mivorio.dev546104.app980709.ScreenHarness.reply;
import static com.mivorio.dev546104.app980709.ScreenHarness.seek;
import static com.mivorio.dev546104.app980709.ScreenHarness.serve;
import static com.mivorio.dev546104.app980709.ScreenHarness.shownDrawable;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio539570's jobs, through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539570Test {
    private final ScreenHarness h = new ScreenHarness();
    private AudioService service;
    private ActivityController<Audio539570> controller;
    private Audio539570 screen;
    /**
     * Cached by open(), so row() can read children without looking the list up again.
     */
    private RecyclerView list;

    @Before
    public void bindableService() {
        h.newProcess(Audio539570_PlaylistManager.class);
        service = h.service;
        // The loaded playlist is static, so it is cleared before each test.
        Audio539570_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The screen as the home screen's third row starts it. */
    private ActivityController<Audio539570> open() {
        controller = h.keep(Robolectric.buildActivity(Audio539570.class, ScreenHarness.fromHome(2)).setup().visible());
        screen = controller.get();
        list = list(screen);
        // Delivers work posted during start, so the list is filled before the first row is read.
        h.deliver();
        return controller;
    }

    @After
    public void close() {
        h.closeScreens();
    }

    private View row(int index) {
        // Runs before every read, so a row reflects the latest adapter change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, to lay out changed rows
        return list.getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses the labelled entry of its context menu. */
    private void chooseFromRowMenu(int index, String label) {
        // A long-press shows the menu as the latest dialog. Each adapter item is compared as text
        // with the label, and the first match is clicked by index.
        row(index).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (label.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no entry carries the label.
        fail("no menu entry " + label);
    }

    /** The track-info dialog's contents, once the background task has led to it. */
    private View trackInfo() throws InterruptedException {
        return infoDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void showsItsPlaylistAndTappingARowPlaysThatTrack() {
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone G", text(row(0), R.id.row_title));
        assertEquals("Local stream", text(row(2), R.id.row_title));

        h.tap(row(1));
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        // The track title is read through the decor view, the same as the other views of the
        // screen.
        assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        open();
        h.tap(row(0));
        h.tap(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        h.tap(screen, R.id.play);
        assertTrue(service.isPlaying());
        h.tap(screen, R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        h.tap(screen, R.id.prev);
        assertEquals("Tone G", service.getCurrentItem().title);

        // Seeking to 2000 ms shows "0:02" once the posted update has run.
        seek(screen, 2000);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatWithTheirIndicators() {
        open();
        // Repeat goes from off to one track, then to all tracks, then back to off; each tap
        // changes the indicator's drawable and shows a toast.
        h.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shownDrawable(screen, R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        h.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shownDrawable(screen, R.id.indicator_repeat));
        h.tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Shuffle toggles between SHUFFLE and SEQUENTIAL, and the icon shown for sequential is the
        // plain shuffle drawable.
        h.tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        h.tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(R.drawable.ic_shuffle_black_24dp, shownDrawable(screen, R.id.indicator_shuffle));
    }

    @Test
    public void menuStopShareAndModesAndNoRefreshWithoutAFeed() throws Exception {
        open();
        h.tap(row(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share activity is read from the application's record of started activities.
        Intent share = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone G", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        h.deliver();
        assertTrue(service.isStopped());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu is rebuilt so its checked items reflect the modes just set.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // Without a feed there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void rowMenuTrackInfoOfAnAssetAndOfALiveStream() throws Exception {
        open();
        chooseFromRowMenu(0, "Track info");
        View info = trackInfo();
        assertEquals("Tone G", text(info, R.id.title_text));
        assertEquals("Two seconds at 392 Hz", text(info, R.id.description_text));
        // For an asset the stream status field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric prepares a managed dialog only when it creates it: let the next showing create it anew.
        screen.removeDialog(2);

        // Served on a free port; the uri of row 2 is then pointed at it.
        HttpServer server = serve(0, "/7.html",
                exchange -> reply(exchange, 200, "<html><body>5,1,9,100,4,128,Artist - Song</body></html>"));
        // finally stops this local server even when an assertion fails, since close() does not
        // stop it.
        try {
            ((PlaylistAdapter) list.getAdapter()).getItem(2).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            chooseFromRowMenu(2, "Track info");
            info = trackInfo();
            String eol = System.lineSeparator();
            assertEquals("Local stream" + eol + eol + "Artist - Song", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rowMenuSetsSoundsAndShares() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.allowWriteSettings(true);
        String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        // The types follow the same order as the labels, so index i pairs a label with the type
        // its request must carry.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < labels.length; i++) {
            chooseFromRowMenu(1, labels[i]);
            // Each choice starts exactly one service, read off the queue before the next choice.
            Intent set = shadowOf(h.app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("Tone B", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
            assertEquals(types[i], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        }
        // Row 2 is the live stream, so the alarm choice is refused with a toast.
        chooseFromRowMenu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        chooseFromRowMenu(1, "Share");
        Intent share = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSoundWaitsForTheWriteSettingsGrant() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is ready and granted, so only the write-settings grant holds the sound back.
        h.allowWriteSettings(false);
        chooseFromRowMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // No service may start before the grant.
        assertNull(shadowOf(h.app).getNextStartedService());

        h.allowWriteSettings(true);
        // Returning from settings with the grant starts the service at once and dismisses the
        // explanation dialog.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent set = shadowOf(h.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone G", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertFalse(ask.isShowing());
    }

    /** Serves the mcc999 arrays' feed with the given number of entries. */
    private static HttpServer feedServer(int[] entries) throws Exception {
        // The fixed port serves the feed the mcc999 resources point at; entries[0] is read per
        // request.
        return serve(45570, "/Audio539570/feed.xml", exchange -> reply(exchange, 200, feed(45570, entries[0])));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshAndThePlaylistSavedAndLoadedAgainThroughItsManager() throws Exception {
        int[] entries = {2};
        HttpServer server = feedServer(entries);
        ActivityController<Audio539570> first;
        try {
            first = open();
            // With two entries the list has 4 rows; setting entries[0] to 3 makes the refresh give
            // 5.
            assertEquals(4, list.getAdapter().getItemCount());
            entries[0] = 3;
            assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
            shadowOf(screen).clickMenuItem(R.id.refresh);
            h.deliver();
            assertEquals(5, list.getAdapter().getItemCount());
        } finally {
            server.stop(0);
        }
        // Row 2 is played so its now-playing mark is part of what gets saved.
        h.tap(row(2));
        first.pause().stop();
        h.deliver();
        assertTrue(h.app.getFileStreamPath("Audio539570_playlist.json").exists());
        first.destroy();

        // The server is already stopped, so the 5 rows, with "Episode 3" last, can come only from
        // the saved file.
        bindableService(); // a new service and manager, as in a new process; the feed is gone
        open();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 3", ((PlaylistAdapter) list.getAdapter()).getItem(4).title);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());
        // A row that is not playing keeps its space with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
    }
}
