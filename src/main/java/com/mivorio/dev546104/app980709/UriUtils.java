package com.mivorio.dev546104.app980709;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells what a link in a web page is and how to name it in messages.
 */
public final class UriUtils {

	private UriUtils() {
	}

	/** A link into the app itself: the reserved "mivorio" scheme. */
	public static boolean isAppLink(Uri uri) {
		// The comparison is exact and case-sensitive.
		return "mivorio".equals(uri.getScheme());
	}

	/** Web and file pages stay in the WebView. */
	public static boolean shouldLoadInternally(Uri uri) {
		String scheme = uri.getScheme();
		// Case-insensitive, so "HTTPS" links also stay in the WebView.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
	}

	/** A tel: link with the number's separators (spaces, dashes, brackets) taken out. */
	public static Uri prepareTelUri(Uri uri) {
		// "tel:0 12-(34)" becomes "tel:01234". The scheme is kept as the link wrote it.
		return Uri.parse(uri.getScheme() + ":" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}

	/** The link as a reader sees it: decoded. */
	public static String getDisplayName(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A name for a message, cut to a short length. */
	public static String formatForDisplay(String name) {
		// 59 characters plus the ellipsis, so the result is never longer than 60.
		return name.length() <= 60 ? name : name.substring(0, 59) + "\u2026";
	}
}
