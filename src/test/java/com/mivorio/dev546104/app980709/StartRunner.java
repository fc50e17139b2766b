/*
 * Launches this app's launcher activity under Robolectric and prints what it shows, as a JUnit
 * test that main runs outside the test suite. start first makes the player and download-cache
 * services bindable, because the screens bind them as they open. It then launches the first
 * activity matching the launcher intent. With the screen property set, it taps the home list's
 * rows in order until one matches, then launches and prints the screen that row opens. launch and
 * print walk the shown view tree; main turns the run's result into the process exit code.
 */
package com.mivorio.dev546104.app980709;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric (not part of the test run): launches the manifest's LAUNCHER
 * activity and prints what it shows; with -Dscreen=<title or class> it taps that row and prints
 * what the opened screen shows. See the README's Start section.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	public static void main(String[] args) {
		// Runs the start test in-process and prints each failure's stack trace, since no IDE
		// runner is there to show them.
		Result result = JUnitCore.runClasses(StartRunner.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exit code 0 only when start passed, so a calling script can tell a failed launch.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Must come before any screen is built, or the screens' bind calls would find no service.
		bindable();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity resolving the launcher intent; get(0) throws when the manifest
		// declares none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity home = launch(launcher.activityInfo.name, main);

		String screen = System.getProperty("screen", "");
		ListView rows = (ListView) home.findViewById(R.id.home_list);
		// With no screen property the loop never runs and only the launcher screen is printed.
		for (int i = 0; !screen.isEmpty() && i < rows.getCount(); i++) {
			rows.performItemClick(null, i, i);
			// Each tap records one started intent and this reads it, so the intent is always the
			// one this row opened.
			Intent opened = shadowOf(home).getNextStartedActivity();
			String className = opened.getComponent().getClassName();
			// A row matches by its shown title or by the class name's simple-name suffix:
			// "Website740706" matches a class ending in ".Website740706".
			if (screen.equals(rows.getItemAtPosition(i)) || className.endsWith("." + screen)) {
				System.out.println("-- tapped row " + i + " (" + rows.getItemAtPosition(i) + ")");
				launch(className, opened);
				return;
			}
		}
		// Reached only when no row matched, so a misspelt screen fails the run instead of silently
		// printing the home screen alone.
		if (!screen.isEmpty()) {
			throw new IllegalArgumentException("No row for screen " + screen);
		}
	}

	// Robolectric stands for the device: binding the player gives its binder, and binding the
	// download cache (by its plain intent) the cache's.
	private static void bindable() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
	}

	/**
	 * Builds the activity through its full setup, then prints its class, title and visible views.
	 */
	private static Activity launch(String className, Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		return activity;
	}

	// Prints the texts, list rows and web pages that the view tree shows.
	private static void print(View view) {
		// An invisible view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView and ListView are tested before the ViewGroup case, so their child views are
		// never walked; their page URL or rows are printed instead.
		if (view instanceof WebView) {
			System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  row " + i + ": " + list.getItemAtPosition(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
