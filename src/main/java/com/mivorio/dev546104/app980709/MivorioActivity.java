package com.mivorio.dev546104.app980709;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: puts in the screen's layout, sets up the action bar (title, Up to the
 * parent screen), and tells the screen when its toolbar colours and its delayed ad load are due.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	// The delayed ad load comes this long after the screen is created.
	private static final long AD_LOAD_DELAY_MS = 1000;

	/**
	 * The Handler is made on the thread that creates the activity, so onDelayedAdLoad runs on that
	 * thread's looper.
	 */
	private final Handler adHandler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's parent (for Up) is one this app can open.
	 */
	public static class ActivityHelper {

		/**
		 * True when the first of the screen's parent class names is an activity of this app. Every
		 * screen passes the "material" style, the app's one navigation style, which shows Up.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				// Asks the package manager whether the first parent is an activity declared for
				// this app. An unknown class gives false instead of an exception.
				activity.getPackageManager().getActivityInfo(
						new android.content.ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	/** Puts in the screen's layout (the screen calls setContentView(layout) here). */
	protected abstract void setContentView();

	/** The class names of the screen's parents; Up goes to the first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's layout goes in before the action bar is read and set up.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up is shown only when the parent can be opened. This is the same check that
				// onOptionsItemSelected uses.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				// With the toolbar off, the action bar is hidden and Up is never offered.
				actionBar.hide();
			}
		}

		// onDestroy removes this callback, so the load never reaches a destroyed screen.
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/**
	 * The screen's own onCreate has put in its views: hands it the toolbar's colours, the
	 * background (colorPrimary) and the title colour of the toolbar theme (-1 when there is none).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int titleColor = -1;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// Without a toolbar theme the title colour stays -1, which onToolbarSwatchReady treats as
		// not given.
		if (toolbarTheme != 0) {
			titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
		}
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);
	}

	/** The toolbar's colours are known; -1 stands for a colour that is not given. */
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
	}

	/** The screen's ad may be loaded (again) now. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/**
	 * Ends each screen's options menu after the screen has put in its own items. The screens pass
	 * false; the app has no items of its own to add to theirs.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes back to the parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This repeats the check made for showing Up, so getParentClassNamesArray()[0] exists
		// here.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP goes back to a parent already on the back stack instead of stacking a new
			// copy. This screen then finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending ad load when the screen is destroyed within the delay.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}
}
