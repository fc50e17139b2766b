package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the audio screens' tests share: the player service bound for the screens, the screens opened
 * as the home screen starts them (and closed after each test), the started service intents handed to
 * their services, taps, menus, the track-info dialog and the loopback feed/status servers.
 */
class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    /** The playlist managers by class name. */
    private final Map<String, Service> managers = new HashMap<>();
    /** Service intents for other services than the player and the managers. */
    final List<Intent> otherServices = new ArrayList<>();
    /**
     * The screens that closeScreens ends.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Each test is a new process with its own LocalBroadcastManager, so that the receivers of the
     * services earlier tests left behind do not hear this test's broadcasts.
     */
    ScreenHarness() {
        try {
            // Clearing the static singleton makes the next getInstance create a fresh one. A
            // missing field fails the test at once.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** A new player bound for the screens, each tone of 3 seconds prepared at once, and a new playlist manager, as in a new process. */
    void newProcess(Class<? extends Service> managerClass) {
        // Every data source reports 3000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindService();
        // The previous process's managers are dropped, so deliver() cannot hand intents to them.
        managers.clear();
        addManager(managerClass);
    }

    /** Another screen's playlist manager beside the first. */
    void addManager(Class<? extends Service> managerClass) {
        managers.put(managerClass.getName(), Robolectric.buildService(managerClass).create().get());
    }

    /** A new player service, the one that binding to AudioService gives. */
    void bindService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding AudioService yields this instance's binder, so a screen and the test share one
        // player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The screen binds the download cache too
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /** The intent that tapping the home screen's row starts. */
    static Intent fromHome(int row) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, row, row);
        return shadowOf(home).getNextStartedActivity();
    }

    /** The screen started (set up) by the intent, its commands delivered. */
    <A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) {
        ActivityController<A> controller = keep(Robolectric.buildActivity(screen, intent).setup());
        deliver();
        return controller;
    }

    /** Keeps the screen to close it after the test. */
    <A extends Activity> ActivityController<A> keep(ActivityController<A> controller) {
        opened.add(controller);
        return controller;
    }

    /** Ends each screen opened, so that no receiver of its stays with the process-wide LocalBroadcastManager. */
    void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // closeScreens can run more than once in a test, as downloads does before a new
            // process. Screens already ended are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each started service intent to its service (the manager's as its worker would), then runs the looper. */
    void deliver() {
        // Runs the looper first, so intents started by pending tasks are queued before the loop
        // reads them.
        idle();
        Intent intent;
        // Handling one intent can start others. The loop runs until none is left, idling after
        // each.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(target)) {
                service.onStartCommand(intent, 0, 1);
            } else if (managers.containsKey(target)) {
                try {
                    // getDeclaredMethod looks only at the manager's own class, so each manager
                    // must declare onHandleIntent itself. It runs here on the test thread.
                    Method handle = managers.get(target).getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(managers.get(target), intent);
                } catch (ReflectiveOperationException ex) {
                    throw new AssertionError(ex);
                }
            } else {
                startOther(intent);
            }
            idle();
        }
    }

    /** Takes a started intent for another service: kept in otherServices (the download cache's own services are left out). */
    void startOther(Intent intent) {
        // Matched by name substring: any class whose name contains ".AudioCache" is dropped.
        if (!intent.getComponent().getClassName().contains(".AudioCache")) {
            otherServices.add(intent);
        }
    }

    /** The intents started for that service (those the player and manager do not take). */
    List<Intent> startedFor(Class<? extends Service> target) {
        List<Intent> started = new ArrayList<>();
        for (Intent intent : otherServices) {
            if (target.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
        }
        return started;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static int shownDrawable(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void tap(View view) {
        view.performClick();
        deliver();
    }

    void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /**
     * Pause and play, next and previous from the playing first track, then the seek bar, through
     * the screen's controls.
     */
    void pausePlayNextPreviousAndSeek(Activity screen, String first, String second) {
        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(first, service.getCurrentItem().title);

        tap(screen, R.id.next);
        assertEquals(second, service.getCurrentItem().title);
        assertEquals(second, text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals(first, service.getCurrentItem().title);

        // seek does not run the looper, so deliver() runs the seek before the checks.
        seek(screen, 2000);
        deliver();
        assertEquals(2000, service.getCurrentPosition());
        // 2000 ms is shown as "0:02".
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    /**
     * Shuffle on and off, then repeat through its cycle, by the screen's indicators: the player's
     * modes, the saved modes, the toasts and the repeat icon.
     */
    void shuffleTogglesAndRepeatCycles(Activity screen) {
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The cycle assumes the screen starts at OFF. OFF and ALL_TRACKS share one icon, so the
        // icon alone cannot tell them apart.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < cycle.length; i++) {
            tap(screen, R.id.indicator_repeat);
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(cycle[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(icons[i], shownDrawable(screen, R.id.indicator_repeat));
        }
        // Only the latest toast is checked, that of the final step back to OFF.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    /** Drags the screen's seek bar to the position, as the user would (the caller runs what follows). */
    static void seek(Activity screen, int progress) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    /** The options menu as the screen creates it. */
    static Menu optionsMenu(Activity screen) {
        // A PopupMenu with no anchor only supplies an empty Menu for the screen to fill.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The shuffle and repeat modes the audio screens save. */
    SharedPreferences modes() {
        // The preferences file is named after the AudioActivity class and holds the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        return app.getSharedPreferences("com.mivorio.dev546104.app980709.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The system's "modify system settings" grant for this app. */
    void allowWriteSettings(boolean allowed) {
        // A denied grant is set as MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The row's context menu, as a long press builds it. */
    static ContextMenu contextMenu(Activity screen, View row) {
        // The row fills the menu through its own createContextMenu, as on a long press, without
        // showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry of the row's context menu with that title (the caller runs what follows). */
    static void chooseFromRowMenu(Activity screen, View row, int titleId) {
        String title = screen.getString(titleId);
        chooseFromRowMenu(screen, row, item -> title.equals(item.getTitle().toString()), title);
    }

    static void chooseFromRowMenu(Activity screen, View row, Predicate<MenuItem> which, String what) {
        ContextMenu menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (which.test(menu.getItem(i))) {
                // Only the first entry that matches is chosen.
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + what);
    }

    /** Waits for the background task, then returns the shown track-info dialog. */
    static Dialog infoDialog() throws InterruptedException {
        return infoDialog(() -> true);
    }

    /** The same, once done (read before the looper turns that shows its result) holds. */
    static Dialog infoDialog(BooleanSupplier done) throws InterruptedException {
        // 500 tries, 10 ms apart: about 5 s of sleeping, plus the time the looper takes.
        for (int i = 0; i < 500; i++) {
            // done is read before idle(). If it turns true only during this turn, the result may
            // not be shown yet, so one more round is needed.
            boolean finished = done.getAsBoolean();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text means the dialog's content view is set, not only that some
            // dialog is showing.
            if (finished && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track-info dialog");
    }

    /**
     * Serves the handler's path on 127.0.0.1 at the port (0: any). A fixed port (the test arrays')
     * may be held for a few seconds by a build running at the same time: it is tried again meanwhile.
     */
    static HttpServer serve(int port, String path, HttpHandler handler) throws IOException, InterruptedException {
        HttpServer server = null;
        // 100 retries at 100 ms each, about 10 s. The BindException of the 101st attempt is then
        // thrown.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException busy) {
                if (i == 100) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which differs from body.length() for non-ASCII text.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The test feed of the server at the port: Episode 1 to Episode entries. */
    static String feed(int port, int entries) {
        StringBuilder rss = new StringBuilder("<rss><channel>");
        for (int i = 1; i <= entries; i++) {
            rss.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://127.0.0.1:")
                    .append(port).append("/ep").append(i).append(".wav\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }
}
