package com.mivorio.dev546104.app980709;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme and from the toolbar's theme
 * (R.attr.toolbar_theme).
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour an attribute (e.g. R.attr.colorPrimary) has in the context's theme. */
	public static int resolveColor(Context context, int attr) {
		// An attribute the theme does not set gives 0, which is transparent.
		return getColor(context, attr, 0);
	}

	/** The resource an attribute (e.g. R.attr.toolbar_theme) names in the context's theme, 0 if none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed and resourceId is the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The context styled by a theme resource, such as the toolbar's theme. */
	public static Context getThemeStyle(Context context, int themeResId) {
		// themeResId is applied on top of the context's own theme.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a styled context: the toolbar title's colour for the toolbar theme. */
	public static int getPrimaryColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The secondary text colour of a styled context, or defaultColor when it sets none. */
	public static int getSecondaryColor(Context themed, int defaultColor) {
		return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Context themed, int attr, int defaultColor) {
		// The attribute is read from this context's theme, so a wrapped context gives the wrapped
		// theme's value.
		TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			// recycle runs in finally; a TypedArray must not be used after it.
			a.recycle();
		}
	}
}
