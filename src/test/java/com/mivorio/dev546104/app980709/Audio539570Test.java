package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio539570's jobs, through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539570Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio539570_PlaylistManager manager;
    private ActivityController<Audio539570> controller;
    private Audio539570 screen;
    private RecyclerView list;

    @Before
    public void bindableService() {
        // Each tone plays for 3 seconds and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        // The screen binds the download cache too
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        manager = Robolectric.buildService(Audio539570_PlaylistManager.class).create().get();
        Audio539570_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The screen as the home screen's third row starts it. */
    private ActivityController<Audio539570> open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio539570.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        deliver();
        return controller;
    }

    /** Closes the screen, so its receivers leave the (process-wide) LocalBroadcastManager. */
    @After
    public void close() {
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each command the screen started to its service (the manager's as its worker would). */
    private void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(target)) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio539570_PlaylistManager.class.getName().equals(target)) {
                try {
                    Method handle = Audio539570_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException ex) {
                    throw new AssertionError(ex);
                }
            }
            idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private View row(int index) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, to lay out changed rows
        return list.getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses the labelled entry of its context menu. */
    private void chooseFromRowMenu(int index, String label) {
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
        fail("no menu entry " + label);
    }

    /** Waits for the track-info dialog that the background task leads to. */
    private View trackInfo() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info shown");
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int createdFrom(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsItsPlaylistAndTappingARowPlaysThatTrack() {
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone G", text(row(0), R.id.row_title));
        assertEquals("Local stream", text(row(2), R.id.row_title));

        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        open();
        row(0).performClick();
        deliver();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone G", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatWithTheirIndicators() {
        open();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, createdFrom(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(R.drawable.ic_shuffle_black_24dp, createdFrom(R.id.indicator_shuffle));
    }

    @Test
    public void menuStopShareAndModesAndNoRefreshWithoutAFeed() throws Exception {
        open();
        row(0).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone G", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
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
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric prepares a managed dialog only when it creates it: let the next showing create it anew.
        screen.removeDialog(2);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,100,4,128,Artist - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < labels.length; i++) {
            chooseFromRowMenu(1, labels[i]);
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("Tone B", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
            assertEquals(types[i], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        }
        chooseFromRowMenu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        chooseFromRowMenu(1, "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSoundWaitsForTheWriteSettingsGrant() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        chooseFromRowMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone G", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertFalse(ask.isShowing());
    }

    /**
     * Serves the mcc999 arrays' feed with the given number of entries. Its port is the arrays'
     * fixed one: a build running at the same time may hold it for a few seconds.
     */
    private static HttpServer feedServer(int[] entries) throws Exception {
        HttpServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 45570), 0);
            } catch (BindException busy) {
                if (i == 100) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/Audio539570/feed.xml", exchange -> {
            StringBuilder rss = new StringBuilder("<rss><channel>");
            for (int i = 1; i <= entries[0]; i++) {
                rss.append("<item><title>Episode ").append(i)
                        .append("</title><enclosure url=\"http://127.0.0.1:45570/ep").append(i).append(".wav\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshAndThePlaylistSavedAndLoadedAgainThroughItsManager() throws Exception {
        int[] entries = {2};
        HttpServer server = feedServer(entries);
        ActivityController<Audio539570> first;
        try {
            first = open();
            assertEquals(4, list.getAdapter().getItemCount());
            entries[0] = 3;
            assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
            shadowOf(screen).clickMenuItem(R.id.refresh);
            deliver();
            assertEquals(5, list.getAdapter().getItemCount());
        } finally {
            server.stop(0);
        }
        row(2).performClick();
        deliver();
        first.pause().stop();
        deliver();
        assertTrue(app.getFileStreamPath("Audio539570_playlist.json").exists());
        first.destroy();

        bindableService(); // a new service and manager, as in a new process; the feed is gone
        open();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Episode 3", ((PlaylistAdapter) list.getAdapter()).getItem(4).title);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());
    }
}
