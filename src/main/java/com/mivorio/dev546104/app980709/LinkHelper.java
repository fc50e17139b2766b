package com.mivorio.dev546104.app980709;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the WebView: in other apps, in a browser, or on a screen of this app.
 */
public final class LinkHelper {

	private LinkHelper() {
	}

	/** The intent for a link that another app handles: sms/smsto write a message, others view it. */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens a screen of this app named by a mivorio: link, e.g. mivorio://Website740706.
	 * Returns false when the app has no such screen.
	 */
	public static boolean openAppLink(Context context, Uri uri) {
		Intent intent = new Intent();
		intent.setClassName(context, context.getPackageName() + "." + uri.getHost());
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}

	/** Opens a URL in a browser; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// CATEGORY_BROWSABLE limits the match to activities that may be opened from a link.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}
}
