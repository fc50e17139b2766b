package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Audio539557's jobs, each through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539557Test {
    private static final String RINGTONE = "com.mivorio.dev546104.app980709.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    private final List<ActivityController<Audio539557>> opened = new ArrayList<>();
    private AudioService service;
    private Audio539557_PlaylistManager manager;
    private HttpServer server;

    @Before
    public void bindableService() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The screen binds the download cache too
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        manager = Robolectric.buildService(Audio539557_PlaylistManager.class).create().get();
        Audio539557_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Closes the screens, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        for (ActivityController<Audio539557> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** The screen as the home screen's second row starts it. */
    private ActivityController<Audio539557> open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 1, 1);
        ActivityController<Audio539557> controller =
                Robolectric.buildActivity(Audio539557.class, shadowOf(home).getNextStartedActivity()).setup();
        opened.add(controller);
        deliver();
        return controller;
    }

    /** Hands each started service intent to its service (the manager's as its worker would), then runs the looper. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(target)) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio539557_PlaylistManager.class.getName().equals(target)) {
                try {
                    Method handle = Audio539557_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException ex) {
                    throw new AssertionError(ex);
                }
            } else if (SetRingtoneService.class.getName().equals(target)) {
                ringtoneRequests.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Audio539557 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Audio539557 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String rowText(Audio539557 screen, int position, int id) {
        return ((TextView) list(screen).getChildAt(position).findViewById(id)).getText().toString();
    }

    private void tapRow(Audio539557 screen, int position) {
        list(screen).getChildAt(position).performClick();
        deliver();
    }

    private void tap(Audio539557 screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(Audio539557 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /** Long-presses the row for its context menu and picks the entry of the group. */
    private void rowMenu(Audio539557 screen, int position, int group) {
        final RoboMenu menu = new RoboMenu(screen);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> method.getName().startsWith("setHeader")
                        ? proxy : Menu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args));
        View row = list(screen).getChildAt(position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, row, null);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull(entry);
        screen.onContextItemSelected(entry);
        deliver();
    }

    /** The track info dialog once the task's result (from its worker thread) has reached the screen. */
    private static Dialog trackInfo() throws InterruptedException {
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void showsItsPlaylistRows() {
        Audio539557 screen = open().get();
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
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list(screen).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        Audio539557 screen = open().get();
        tapRow(screen, 0);
        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone E low", service.getCurrentItem().title);

        tap(screen, R.id.next);
        assertEquals("Tone D", service.getCurrentItem().title);
        assertEquals("Tone D", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Tone E low", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        deliver();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithTheirIndicators() {
        Audio539557 screen = open().get();
        tapRow(screen, 0);
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < cycle.length; i++) {
            tap(screen, R.id.indicator_repeat);
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuStopsSharesAndSetsModes() {
        Audio539557 screen = open().get();
        tapRow(screen, 1);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_off);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));

        // Its shipped tracks hold no feed, so it offers no refresh.
        Menu options = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(options);
        assertNull(options.findItem(R.id.refresh));
    }

    /**
     * Serves 557's test feed (the mcc999 arrays) with the given number of entries. Its port is the
     * arrays' fixed one: a build running at the same time may hold it for a few seconds.
     */
    private void feedServer(int[] entries) throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 45557), 0);
            } catch (BindException busy) {
                if (i == 100) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/Audio539557/feed.xml", exchange -> {
            StringBuilder rss = new StringBuilder("<rss><channel>");
            for (int i = 1; i <= entries[0]; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://127.0.0.1:45557/ep")
                        .append(i).append(".wav\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsTheFeedAgain() throws Exception {
        int[] entries = {2};
        feedServer(entries);
        Audio539557 screen = open().get();
        assertEquals(4, list(screen).getAdapter().getItemCount());
        entries[0] = 3;
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        deliver();
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refresh));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void thePlaylistIsSavedOnStopAndLoadedOnTheNextStart() throws Exception {
        feedServer(new int[] {2});
        ActivityController<Audio539557> first = open();
        server.stop(0);
        server = null;
        tapRow(first.get(), 1);
        first.pause().stop();
        deliver();
        assertTrue(app.getFileStreamPath("Audio539557_playlist.json").exists());
        first.destroy();
        opened.remove(first);

        bindableService(); // a new service and manager, as in a new process
        Audio539557 second = open().get();
        assertEquals(4, list(second).getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) list(second).getAdapter()).getItem(3).title);
        assertEquals(View.VISIBLE, list(second).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tester");
        Audio539557 screen = open().get();
        rowMenu(screen, 0, 6);
        Dialog dialog = trackInfo();
        String eol = System.lineSeparator();
        assertEquals("Tone E low" + eol + eol + "The Tester", text(dialog, R.id.title_text));
        assertEquals("Two seconds at 330 Hz", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio539557 screen = open().get();
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(2).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        rowMenu(screen, 2, 6);
        Dialog dialog = trackInfo();
        String eol = System.lineSeparator();
        assertEquals("Local stream" + eol + eol + "Artist - Song", text(dialog, R.id.title_text));
        assertEquals("Status: online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
                + "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void rowMenuSetsRingtoneNotificationAndAlarmSoundsAndShares() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio539557 screen = open().get();
        rowMenu(screen, 1, 1);
        rowMenu(screen, 1, 2);
        rowMenu(screen, 0, 3);
        int[] types = {1, 2, 4};
        String[] titles = {"Tone D", "Tone D", "Tone E low"};
        assertEquals(3, ringtoneRequests.size());
        for (int i = 0; i < 3; i++) {
            Intent request = ringtoneRequests.get(i);
            assertEquals(types[i], request.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
            assertEquals(titles[i], ((AudioItem) request.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        }

        // A live stream has no end to save as a sound.
        rowMenu(screen, 2, 3);
        assertEquals(3, ringtoneRequests.size());
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        rowMenu(screen, 2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Local stream http://127.0.0.1:8000/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
