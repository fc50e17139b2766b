/*
 * Drives the Audio539571 screen end to end under Robolectric: each test opens it the way the home
 * screen's row does, works its list, transport controls and menus through ScreenHarness, and
 * checks the AudioService the harness binds. The mcc999 tests also start a local HTTP server that
 * serves a feed and a status page, which the screen fetches while it starts or while it gathers
 * track info. The server reads the feedEntries and statusLine fields on each request, so a test
 * can change what is served between requests. Before each test a fresh service and playlist
 * manager stand in for a new process. After each test the screens close and any running server
 * stops.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertArrayEquals;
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
import static com.mivorio.dev546104.app980709.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Audio539571's jobs, each through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539571Test {

	/**
	 * JUnit makes a new instance for each test, so this harness, its screens and its service never
	 * carry over from one test to the next.
	 */
	private final ScreenHarness h = new ScreenHarness();
	/**
	 * The service of the harness's current process; bindableService replaces it, and the
	 * save-and-load test relies on that to get a second process.
	 */
	private AudioService service;
	private HttpServer server;
	/** Entries of the test feed; the status line of the live stream's server. */
	private int feedEntries = 2;
	private String statusLine = "12,1,40,100,9,128,Artist - Song";
	/**
	 * Counts requests to any path other than the feed, so a test can tell how often the status
	 * page was fetched.
	 */
	private final AtomicInteger statusFetches = new AtomicInteger();

	@Before
	public void bindableService() {
		// Clearing the manager's static current playlist means no playlist from an earlier test,
		// or from the first process in the save-and-load test, stays in memory.
		h.newProcess(Audio539571_PlaylistManager.class);
		service = h.service;
		Audio539571_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stopScreensAndServer() {
		h.closeScreens();
		// Only the mcc999 tests start a server, and the save-and-load test stops and clears its
		// own before it ends.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the mcc999 arrays' feed and the live stream's status page (/7.html) on the loopback address. */
	private void serve() throws Exception {
		// Every path other than the feed gets the status page, so each such request counts as one
		// status fetch.
		server = ScreenHarness.serve(45571, "/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/Audio539571/feed.xml")) {
				// The feed is built again on each request from feedEntries, so raising that field
				// before a refresh adds entries.
				reply(exchange, 200, feed(45571, feedEntries));
			} else {
				statusFetches.incrementAndGet();
				reply(exchange, 200, "<html><body>" + statusLine + "</body></html>");
			}
		});
	}

	/** The screen as the home screen's row for it starts it. */
	private ActivityController<Audio539571> open() {
		return h.open(Audio539571.class, ScreenHarness.fromHome(3));
	}

	/** The row at the position, the list laid out first (as the next frame would). */
	private static View row(Audio539571 screen, int position) {
		RecyclerView list = list(screen);
		// Robolectric runs no layout pass here unless asked, and findViewHolderForAdapterPosition
		// finds no holder for a row that was never laid out; the tests read rows up to position 4
		// at this size.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowTitle(Audio539571 screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}

	private void tapRow(Audio539571 screen, int position) {
		h.tap(row(screen, position));
	}

	/** Picks the entry of the row's context menu with that title. */
	private void pick(Audio539571 screen, int position, int titleId) {
		chooseFromRowMenu(screen, row(screen, position), titleId);
		h.deliver();
	}

	@Test
	public void showsItsPlaylistAndTappingARowPlaysThatTrack() {
		Audio539571 screen = open().get();
		// With no feed configured, only the three tone tracks are listed.
		assertEquals(3, list(screen).getAdapter().getItemCount());
		assertEquals("Tone G", rowTitle(screen, 0));
		assertEquals("Tone D", rowTitle(screen, 2));
		// Nothing plays until a row is tapped, so the title area shows the placeholder.
		assertEquals("No track", text(screen, R.id.track_title));

		tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Tone B", service.getCurrentItem().title);
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals("0:03", text(screen, R.id.time_total));
		// While a track plays, pause takes the place of play and the tapped row shows its
		// now-playing marker.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_now_playing).getVisibility());
	}

	@Test
	public void pausePlayNextPreviousAndSeek() {
		Audio539571 screen = open().get();
		tapRow(screen, 0);
		// The shared check expects Tone B to follow Tone G, which matches the list order asserted
		// in the first test.
		h.pausePlayNextPreviousAndSeek(screen, "Tone G", "Tone B");
	}

	@Test
	public void shuffleTogglesAndRepeatCyclesWithTheirIndicators() {
		Audio539571 screen = open().get();
		tapRow(screen, 0);
		h.shuffleTogglesAndRepeatCycles(screen);
	}

	@Test
	public void menuSharesSetsModesAndStops() {
		Audio539571 screen = open().get();
		// Tone D is the third row, so the share text names it.
		tapRow(screen, 2);
		h.menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone D", share.getStringExtra(Intent.EXTRA_TEXT));

		h.menu(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		h.menu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Both modes are switched back off before they are checked together.
		h.menu(screen, R.id.repeat_mode_off);
		h.menu(screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		// Stop, unlike a tap on a row, leaves the play button showing and the current time at
		// 0:00.
		h.menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void refreshExpandsTheFeedAgainAndThePlaylistIsSavedAndLoadedThroughItsManager() throws Exception {
		// The server has to run before the screen opens, because the screen fetches the feed while
		// it starts.
		serve();
		ActivityController<Audio539571> first = open();
		Audio539571 screen = first.get();
		// The feed's two entries in its place; the expanded list is saved by the manager.
		assertEquals(4, list(screen).getAdapter().getItemCount());
		assertEquals("Episode 2", rowTitle(screen, 3));
		assertTrue(h.app.getFileStreamPath("Audio539571_playlist.json").exists());

		feedEntries = 3;
		MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
		// Calling onOptionsItemSelected directly keeps a handle on the menu item, so the test can
		// check that its action view is set while the refresh runs and cleared once the result is
		// delivered.
		screen.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		h.deliver();
		assertEquals(5, list(screen).getAdapter().getItemCount());
		assertNull(MenuItemCompat.getActionView(refresh));

		// Playing row 3 before closing checks that the now-playing position comes back with the
		// saved list too.
		tapRow(screen, 3);
		// The screen is torn down, queued work is delivered, and only then does the server stop,
		// so the reload below can only come from the saved file.
		first.pause().stop().destroy();
		h.deliver();
		server.stop(0);
		server = null;

		bindableService(); // a new service and manager, as in a new process: the saved list comes back
		Audio539571 second = open().get();
		// Five rows with no server running show that the list came from the saved file and not
		// from the feed.
		assertEquals(5, list(second).getAdapter().getItemCount());
		assertEquals("Episode 3", rowTitle(second, 4));
		assertEquals(View.VISIBLE, row(second, 3).findViewById(R.id.row_now_playing).getVisibility());
	}

	/** Waits for the screen's info task, then returns the texts of the shown track-info dialog and closes it. */
	private static String[] shownInfo(Audio539571 screen, int... ids) throws InterruptedException {
		Dialog dialog = infoDialog(() -> screen.pendingTask == null);
		String[] texts = new String[ids.length];
		for (int j = 0; j < ids.length; j++) {
			texts[j] = text(dialog, ids[j]);
		}
		// Robolectric prepares a managed dialog only when it creates it (Android does on each
		// show): the closed dialog is removed so that the next one is prepared afresh.
		dialog.dismiss();
		screen.removeDialog(2);
		return texts;
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void trackInfoOfAnAssetAndOfALiveStreamWhoseBadStatusPageIsNotAskedAgain() throws Exception {
		serve();
		Audio539571 screen = open().get();
		pick(screen, 0, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] {"Tone G", "One second at 392 Hz"}, shownInfo(screen, R.id.title_text, R.id.description_text));

		// Row 1 is the live stream; its info needs a status-page fetch, and the page's song field
		// appears in the title text.
		pick(screen, 1, R.string.audio_context_menu_track_info);
		String[] info = shownInfo(screen, R.id.title_text, R.id.shoutcast_text);
		assertEquals("Live\n\nArtist - Song", info[0]);
		// The expected 12 listeners and 9 unique come from the first and fifth fields of
		// statusLine.
		assertTrue(info[1], info[1].startsWith("Status: online\nListeners: 12 (9 unique)"));

		// A page that is no status page is remembered: the stream's page is not fetched again.
		statusLine = "not a status page";
		// This pick makes the second status fetch, which gets the bad page; the pick after it must
		// reuse the remembered result.
		pick(screen, 1, R.string.audio_context_menu_track_info);
		assertEquals("Live", shownInfo(screen, R.id.title_text)[0]);
		pick(screen, 1, R.string.audio_context_menu_track_info);
		assertEquals("Live", shownInfo(screen, R.id.title_text)[0]);
		// One fetch for the good page and one for the bad page; the last pick fetches nothing.
		assertEquals(2, statusFetches.get());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void rowMenuSetsRingtoneNotificationAndAlarmSoundsButNotFromALiveStreamAndShares() throws Exception {
		// With storage mounted and the write permission granted, each sound entry for an asset
		// track is expected to start SetRingtoneService.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		serve();
		Audio539571 screen = open().get();
		// Each pair holds a menu entry's title and the RingtoneManager type that the started
		// intent must carry.
		int[][] entries = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
				{R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
				{R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
		for (int[] entry : entries) {
			pick(screen, 0, entry[0]);
			// Removing the recorded start leaves the list empty for the next entry and for the
			// live-stream check below.
			Intent set = h.otherServices.remove(0);
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals(entry[1], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
			AudioItem item = set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
			// The item carries the asset's relative path, not a URL.
			assertEquals("Audio539571/track_1.wav", item.uri);
		}
		// For the live stream no service starts, and a toast explains why.
		pick(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertTrue(h.otherServices.isEmpty());
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

		pick(screen, 1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The live stream's share text adds its URL after the title, whereas the asset's share
		// text in menuSharesSetsModesAndStops has none.
		assertEquals("Listening to Live http://127.0.0.1:45571/Audio539571/live", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
