package com.mivorio.dev546104.app980709;

import android.content.Context;

/**
 * The app's name, as shared text uses it ("listening to ...").
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's label. */
	public static int getAppNameId(Context context) {
		// labelRes is 0 when the manifest label is a literal string rather than a string resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the resource got by getAppNameId. */
	public static String getAppName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
