/*
 * Checks that HomeActivity is the app's only launcher activity, that its list shows five rows in a
 * fixed order and that tapping each row starts the matching screen. It also checks that the last
 * row opens the web screen, which loads a page bundled in the app's assets.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private static final String PACKAGE = "com.mivorio.dev546104.app980709.";

	@Test
	public void launcherListsEachScreenAndTappingARowStartsIt() {
		// setPackage limits the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		assertEquals(HomeActivity.class.getName(), launchers.get(0).activityInfo.name);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
		ListView list = (ListView) home.findViewById(R.id.home_list);
		// Each row pairs the label shown in the list with the class name that PACKAGE is prefixed
		// to.
		String[][] rows = {{"Audio 539550", "Audio539550"}, {"Audio 539557", "Audio539557"},
				{"Audio 539570", "Audio539570"}, {"Audio 539571", "Audio539571"}, {"Website", "Website740706"}};
		assertEquals(rows.length, list.getCount());
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][0], list.getItemAtPosition(i));
			// Clicks with a null view and uses the position as the id; getNextStartedActivity then
			// takes the intent this click started, so each pass checks only its own row.
			list.performItemClick(null, i, i);
			assertEquals(PACKAGE + rows[i][1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeOpensTheWebScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 4, 4);
		// Builds the web screen from the very intent the home screen started.
		Website740706 web = Robolectric.buildActivity(Website740706.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		// Row 4 is "Website", and the web view is expected to have loaded the bundled index page.
		assertEquals("file:///android_asset/Website740706/index.html", shadowOf(web.webView).getLastLoadedUrl());
	}
}
