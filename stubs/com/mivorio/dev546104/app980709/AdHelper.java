// Stand-in for the ad service, which is not rebuilt here: it loads nothing and leaves the ad
// layout empty.
package com.mivorio.dev546104.app980709;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdConfig.AdType.CONTENT);
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdType type) {
	}

	public static void reset() {
	}
}
