/*
 * Tests the Website740706 screen. Each test builds a fresh activity through its full setup. The
 * WebView's shadow records what the screen asks the WebView to load, so each test drives the
 * screen's WebViewClient and DownloadListener directly, standing in for the page events. Results
 * are read back from the last loaded URL, the intents the activity started, the latest toast and
 * the latest dialog. INDEX and PAGE are the two asset pages the screen can show.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website740706Test {

	/**
	 * The page opening loads with no navigation extra.
	 */
	private static final String INDEX = "file:///android_asset/Website740706/index.html";
	/**
	 * The page the NAVIGATION_PAGE extra "/links.html" opens, resolved within the same asset
	 * folder as INDEX.
	 */
	private static final String PAGE = "file:///android_asset/Website740706/links.html";

	private static Website740706 open(Intent intent) {
		return Robolectric.buildActivity(Website740706.class, intent).setup().get();
	}

	private static Website740706 open() {
		return open(new Intent(RuntimeEnvironment.getApplication(), Website740706.class));
	}

	/**
	 * The client the activity installed on its WebView; calling it is how these tests report page
	 * starts, errors and link taps.
	 */
	private static WebViewClient client(Website740706 activity) {
		return shadowOf(activity.webView).getWebViewClient();
	}

	@Test
	public void openingLoadsTheContentPage() {
		Website740706 activity = open();
		assertEquals(INDEX, shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("Website", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void navigationPageExtraOpensThatAssetPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website740706.class)
				.putExtra("com.mivorio.dev546104.app980709.NAVIGATION_PAGE", "/links.html");
		assertEquals(PAGE, shadowOf(open(intent).webView).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPage() {
		Website740706 activity = open();
		// Reports PAGE as started, so the refresh has PAGE as the current page to reload.
		client(activity).onPageStarted(activity.webView, PAGE, null);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInThePageHistoryElseLeaves() {
		Website740706 activity = open();
		// Two history entries allow exactly one step back; the test then expects a second back
		// press to finish the screen.
		shadowOf(activity.webView).pushEntryToHistory(INDEX);
		shadowOf(activity.webView).pushEntryToHistory(PAGE);
		pressBack(activity);
		assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterTheRenderProcessIsGoneLeaves() {
		Website740706 activity = open();
		shadowOf(activity.webView).pushEntryToHistory(INDEX);
		shadowOf(activity.webView).pushEntryToHistory(PAGE);
		// Returning true tells the WebView the renderer loss was handled; the test expects the
		// screen to drop its WebView, so the later back press can only finish the screen.
		assertTrue(client(activity).onRenderProcessGone(activity.webView, null));
		assertNull(activity.webView);
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Both key down and key up are sent, as a real press sends them.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void specialLinksStartTheMatchingApp() {
		Website740706 activity = open();
		// Each case is the tapped link, the expected intent action and the expected data. The
		// dialler number loses its spaces and parentheses: "+1 (555) 0100" becomes
		// "tel:+15550100".
		String[][] cases = {
				{"tel:+1 (555) 0100", Intent.ACTION_DIAL, "tel:+15550100"},
				{"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100"},
				{"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
				{"geo:0,0?q=London", Intent.ACTION_VIEW, "geo:0,0?q=London"},
				{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
		for (String[] c : cases) {
			assertTrue(c[0], client(activity).shouldOverrideUrlLoading(activity.webView, c[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(c[0], c[1], started.getAction());
			assertEquals(c[0], c[2], started.getDataString());
		}
		// A plain page link is not taken over: the WebView loads it itself and no activity starts.
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, PAGE));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void specialLinkWithNoAppToastsItsMessage() {
		Website740706 activity = open();
		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException; the screen is expected to answer with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Each scheme has its own message, except sms and vnd.youtube, which share the generic
		// one.
		String[][] cases = {
				{"tel:5550100", "No phone app found"},
				{"sms:5550100", "No app found to open this link"},
				{"mailto:info@example.com", "No email app found"},
				{"geo:0,0", "No app found to show this place"},
				{"market://details?id=x", "No app store found"},
				{"vnd.youtube:abc", "No app found to open this link"}};
		for (String[] c : cases) {
			assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, c[0]));
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void downloadGoesToAViewerElseTheBrowser() {
		Website740706 activity = open();
		String url = "http://127.0.0.1/file.pdf";
		// The arguments are URL, user agent, content disposition, MIME type and length. Since
		// nothing is checked yet, the typed viewer intent starts.
		shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(url, viewer.getDataString());

		// From here no viewer resolves the PDF, and only the browsable view intent registered
		// below does, so the screen is expected to fall back to it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "browser";
		info.activityInfo.name = "browser.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browser, info);
		shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(url, opened.getDataString());
	}

	@Test
	public void loadErrorShowsTheOfflineDialogWhoseRetryReloads() {
		Website740706 activity = open();
		WebView webView = activity.webView;
		client(activity).onPageStarted(webView, PAGE, null);
		// A host lookup error stands for being offline; the screen is expected to blank the
		// WebView and show its offline dialog.
		client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so whatever the click posted has run before the reloaded URL is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void stateSurvivesRecreation() {
		ActivityController<Website740706> controller = Robolectric.buildActivity(Website740706.class,
				new Intent(RuntimeEnvironment.getApplication(), Website740706.class)).setup();
		shadowOf(controller.get().webView).pushEntryToHistory(INDEX);
		shadowOf(controller.get().webView).pushEntryToHistory(PAGE);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The activity's saved state includes its view hierarchy; after recreate the new WebView
		// is expected to show PAGE again with INDEX still behind it.
		assertTrue(saved.containsKey("android:viewHierarchyState"));
		controller.recreate();
		WebView webView = controller.get().webView;
		assertEquals(PAGE, webView.getUrl());
		assertTrue(webView.canGoBack());
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		Website740706 activity = open();
		// clickMenuItem returns true only when the screen handled the Up item; the test expects it
		// to start HomeActivity by class and finish.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
