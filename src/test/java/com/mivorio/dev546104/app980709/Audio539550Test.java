package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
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
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Audio539550's jobs, each through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539550Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio539550_PlaylistManager manager;
    private final List<ActivityController<Audio539550>> opened = new ArrayList<>();

    @Before
    public void bindableService() {
        // Each tone plays for 3 seconds and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The screen binds the download cache too
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        manager = Robolectric.buildService(Audio539550_PlaylistManager.class).create().get();
        Audio539550_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Ends each screen opened, so that no receiver of its stays with the shared broadcast manager. */
    @After
    public void closeScreens() {
        for (ActivityController<Audio539550> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        DataSource.reset();
    }

    /** The screen as the home screen's first row starts it, with the extras given. */
    private ActivityController<Audio539550> open(int autoPlayTrack) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<Audio539550> controller = Robolectric.buildActivity(Audio539550.class, intent).setup();
        opened.add(controller);
        deliver();
        return controller;
    }

    private ActivityController<Audio539550> open() {
        return open(-1);
    }

    /** Hands each started service intent to its service (the manager's as its worker would), then runs the looper. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(target)) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio539550_PlaylistManager.class.getName().equals(target)) {
                try {
                    Method handle = Audio539550_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException ex) {
                    throw new AssertionError(ex);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Audio539550 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Audio539550 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void tapRow(Audio539550 screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver();
    }

    private void tap(Audio539550 screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(Audio539550 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private static int nowPlayingMark(Audio539550 screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_now_playing).getVisibility();
    }

    private static int shownDrawable(Audio539550 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences modes() {
        return app.getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void showsItsPlaylistRows() {
        Audio539550 screen = open().get();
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
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list(screen).getChildAt(1).findViewById(R.id.row_now_playing).getVisibility());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        tap(screen, R.id.next);
        assertEquals("Tone C sharp", service.getCurrentItem().title);
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void theSeekBarSeeks() {
        Audio539550 screen = open().get();
        tapRow(screen, 2);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        deliver();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithIndicatorsAndSavedModes() {
        Audio539550 screen = open().get();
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
            assertEquals(cycle[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shownDrawable(screen, R.id.indicator_repeat));
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuStopsSharesSetsModesAndTellsOfNoCurrentTrack() {
        Audio539550 screen = open().get();
        tapRow(screen, 1);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C sharp", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        open(2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void listPositionAndModesSurviveRecreation() {
        ActivityController<Audio539550> controller = open();
        tapRow(controller.get(), 1);
        tap(controller.get(), R.id.indicator_shuffle);
        tap(controller.get(), R.id.indicator_repeat);
        controller.recreate();
        deliver();
        Audio539550 screen = controller.get();
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shownDrawable(screen, R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Tone C sharp", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Plays the track to its end (3 s). */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        deliver();
    }

    @Test
    public void anEndedTrackGoesOnAsTheRepeatModeSays() {
        Audio539550 screen = open().get();
        tapRow(screen, 2);
        tap(screen, R.id.indicator_repeat); // ONE_TRACK: the track plays again
        playToEnd();
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        tap(screen, R.id.indicator_repeat); // ALL_TRACKS: past the last comes the first
        playToEnd();
        assertEquals("Tone A", service.getCurrentItem().title);
        tap(screen, R.id.indicator_repeat); // OFF: playback ends after the last
        tapRow(screen, 2);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTransientFocusLossPausesAndResumesUnlessTheUserPaused() {
        Audio539550 screen = open().get();
        tapRow(screen, 0);
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        tap(screen, R.id.pause);
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    /** Serves 550's test feed (the mcc999 arrays): as many entries as feedEntries says. */
    private static HttpServer feedServer;
    private static volatile int feedEntries;

    @BeforeClass
    public static void serveFeed() throws Exception {
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 45395), 0);
        feedServer.createContext("/Audio539550/feed.xml", exchange -> {
            StringBuilder rss = new StringBuilder("<rss><channel>");
            for (int i = 1; i <= feedEntries; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://127.0.0.1:45395/ep")
                        .append(i).append(".wav\"/></item>");
            }
            byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feedServer.start();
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
        assertEquals(4, list(screen).getAdapter().getItemCount());
        feedEntries = 3;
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
    public void thePlaylistIsSavedOnStopAndLoadedOnTheNextStart() {
        feedEntries = 2;
        ActivityController<Audio539550> first = open();
        tapRow(first.get(), 2);
        first.pause().stop();
        deliver();
        assertTrue(app.getFileStreamPath("Audio539550_playlist.json").exists());
        first.destroy();

        feedEntries = 0; // an expansion now would give other rows than the saved ones
        bindableService(); // a new service and manager, as in a new process
        Audio539550 second = open().get();
        assertEquals(4, list(second).getAdapter().getItemCount());
        assertEquals("Episode 2", ((PlaylistAdapter) list(second).getAdapter()).getItem(3).title);
        assertEquals(View.VISIBLE, nowPlayingMark(second, 2));
        assertEquals(View.INVISIBLE, nowPlayingMark(second, 0));
    }

    @Test
    public void aTrackThatFailsIsToldAndSkippedUntilEveryTrackFailed() throws Exception {
        // An asset's data source is told by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource broken = DataSource.toDataSource("asset@"
                + app.getAssets().openFd("Audio539550/track_2.wav").getStartOffset());
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                source.equals(broken) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
        Audio539550 screen = open().get();
        tapRow(screen, 1);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone E", text(screen, R.id.track_title));

        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> null);
        tapRow(screen, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(3, service.errorCount);
    }
}
