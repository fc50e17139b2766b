package com.mivorio.dev546104.app980709;

import android.net.Uri;

/**
 * Puts links into the form other apps expect before they are handed on.
 */
public final class UriEncoder {

	// Characters that may stand in a URI as they are; anything else is percent-encoded.
	private static final String ALLOWED = ":/?#[]@!$&'()*+,;=%-._~";

	private UriEncoder() {
	}

	/**
	 * The link with its scheme in lower case, as Intent filters match it. The mode numbers that
	 * callers pass tell nothing that this code reads.
	 */
	public static Uri normalize(Uri uri, int mode) {
		return uri.normalizeScheme();
	}

	/** The link with characters a URI may not hold (spaces and the like) percent-encoded. */
	public static Uri prepareExternalUri(Uri uri) {
		// '%' is in ALLOWED, so existing escapes are kept rather than encoded twice: "a b%20c"
		// becomes "a%20b%20c".
		return Uri.parse(Uri.encode(uri.toString(), ALLOWED));
	}
}
