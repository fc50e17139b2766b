package com.mivorio.dev546104.app980709;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hosts one WebView page: handles special URL schemes itself, defers location prompts to the
 * runtime permission flow, and shows a retry dialog when the current page fails to load.
 */
public class Website740706 extends MivorioActivity {

	// Content ad id.
	int contentAdId = -1;

	private int cachedCode = -1;

	// Current URL.
	private String currentUrl;

	// Keep flag if activity is resumed.
	private boolean resumed;

	private boolean handleExternally = false;

	private boolean loadingPage = false;

	// User enables Geolocation support.
	private boolean geolocationEnabled = false;

	// User enables zooming.
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView geolocation request while the runtime permission dialog is open;
	 * onRequestPermissionsResult answers it and clears both fields, and a second prompt before
	 * then replaces the first.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	/**
	 * Both location permissions are requested together under request code 1, and access is granted
	 * only when every entry in the result is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	// Helper for items shared with other Activities.
	private static ActivityHelper activityHelper = new ActivityHelper();

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Asks for twice the estimated size, so an estimate of 5 MB requests a 10 MB quota,
			// leaving room for the database to grow before the next quota request.
			quotaUpdater.updateQuota(2*estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Check if geolocation is allowed.
			if (!geolocationEnabled)
			{
				// The last argument is false so the denial is not remembered and the page can ask
				// again later.
				callback.invoke(origin, false, false);
			} else {

				// Check if we have location permissions.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website740706.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						android.support.v4.content.ContextCompat.checkSelfPermission(Website740706.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Cache the callback and request permission.
					pendingLocationCallback = callback;
					// Without the stored origin the later permission result could not be passed
					// back to the WebView for the right page.
					pendingLocationOrigin = origin;

					// Display the rationale for the permission request if necessary.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website740706.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website740706.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String rationale = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the same request code 1 that
										// onRequestPermissionsResult checks for; changing one
										// without the other leaves the callback unanswered.
										ActivityCompat.requestPermissions(Website740706.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Deny allowing geolocation.
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;

									default:
										break;
								}
							}
						};
						// Both buttons share one listener, which tells them apart by the button
						// constant; cancelling the dialog counts as a denial so the WebView
						// callback is always answered.
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website740706.this)
								.setMessage(rationale)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										// Deny allowing geolocation.
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									}
								});
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions(Website740706.this, locationPermissions, 1);
					}
				} else {
					// Permissions are already held, so location is granted for this request only
					// and not retained.
					callback.invoke(origin, true, false);
				}
			}
		}
	}

	/**
	 * Decides for each navigation whether the app handles it (returns true) or the WebView loads
	 * it (returns false), and records the last URL so an about:blank load can go back to it.
	 */
	final class PageClient extends WebViewClient {

		// Remember the last loaded URL.
		String lastLoadedUrl = "";

		/**
		 * Returns false and shows a toast when starting the activity throws, for example when no
		 * app is installed for the scheme.
		 */
		private boolean openInExternalApp(Uri uri, String scheme) {
			boolean doItWorked = false;
			lastLoadedUrl = uri.toString();
			try {
				startActivity(LinkHelper.createIntent(uri, scheme));
				doItWorked = true;
			} catch (Exception ex) {
				// This happens when no app can handle the URL.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return doItWorked;
		}

		/**
		 * Returns false when no app takes the intent; a toast is shown only when toastStringID is
		 * not 0.
		 */
		private boolean launchIntentForUri(String action, Uri uri, int toastStringID) {
			boolean doItWorked = true;
			lastLoadedUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
			} catch (Exception ex) {
				doItWorked = false;
				if (toastStringID != 0) {
					Toast.makeText(getApplicationContext(), toastStringID, Toast.LENGTH_SHORT).show();
				}
			}
			return doItWorked;
		}

		/**
		 * The branch order matters: app links and the fixed schemes are checked before
		 * handleExternally, so tel, mailto, geo, market and vnd.youtube links always open outside
		 * the WebView whatever the flag; sms and smsto are handled here only when the flag is off.
		 */
		private boolean handleUriLoading(WebView view, Uri uri) {

			// Check which scheme we are dealing with.
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			boolean allowLinkLoading = false;

			if (UriUtils.isAppLink(uri)) {

				if (!LinkHelper.openAppLink(Website740706.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
							Toast.LENGTH_SHORT).show();
				}

				// Any other special URL we just remember the last URL.
				lastLoadedUrl = uri.toString();

				allowLinkLoading = true;

			} else if ("tel".equals(scheme)) {
				// Tel links are rewritten by UriUtils.prepareTelUri before normalizing, and they
				// open the dialer rather than placing a call.
				Uri telUri = UriEncoder.normalize(UriUtils.prepareTelUri(uri), 5432);
				launchIntentForUri(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				allowLinkLoading = true;
			} else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {

				Uri smsUri = UriEncoder.normalize(uri, 5432);
				openInExternalApp(smsUri, scheme);
				allowLinkLoading = true;

			} else if ("mailto".equals(scheme)) {

				Uri mailUri = UriEncoder.normalize(uri, 5418);
				launchIntentForUri(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				allowLinkLoading = true;
			} else if ("geo".equals(scheme)) {

				Uri mapUri = UriEncoder.normalize(uri, 5418);
				launchIntentForUri(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				allowLinkLoading = true;
			} else if ("market".equals(scheme)) {

				Uri marketUri = UriEncoder.normalize(uri, 5432);
				launchIntentForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				allowLinkLoading = true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriEncoder.normalize(uri, 5383);
				launchIntentForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				allowLinkLoading = true;
			} else if (handleExternally) {

				// Generate the URL and try to open an external app with it.
				Uri uriCopy = null;
				// Every path that ends inside this try or its catch returns true, so a link that
				// failed to open externally is never loaded in the WebView either.
				try {
					// Check whether the URL stays in the WebView.
					if (UriUtils.shouldLoadInternally(uri)) {
						// Remember the URL and let the WebView load it.
						lastLoadedUrl = urlStr;

						// Returning false hands the load back to the WebView.
						return false;
					}

					// If this throws, uriCopy stays null, and the catch below reports the original
					// URI instead of the prepared one.
					uriCopy = UriEncoder.prepareExternalUri(uri);

					urlStr = uriCopy.toString();

					try {
						LinkHelper.openInBrowser(view.getContext(), urlStr);
					} catch (android.content.ActivityNotFoundException ex) {
						// This happens when no browser app can handle the URL.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastLoadedUrl = urlStr;

					allowLinkLoading = true;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInternally(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))),
								Toast.LENGTH_SHORT).show();

						lastLoadedUrl = urlStr;

						allowLinkLoading = true;
					} else {

						if (uriCopy != null) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uriCopy)),
									Toast.LENGTH_SHORT).show();

							lastLoadedUrl = urlStr;

							allowLinkLoading = true;

						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
									Toast.LENGTH_SHORT).show();

							lastLoadedUrl = urlStr;

							allowLinkLoading = true;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(urlStr)) {
				// This exact asset URL is left for the WebView to load.
				allowLinkLoading = false;
			} else if ("about:blank".equalsIgnoreCase(urlStr)) {
				// An about:blank navigation is replaced by the last remembered URL; special
				// schemes go back through this method so they are not handed to loadUrl as plain
				// pages.
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean areLoadingLinkSpecially = isReservedScheme(lastUri);

				// Reload the last URL.
				if (areLoadingLinkSpecially) {
					handleUriLoading(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}

				allowLinkLoading = true;
			} else {

				// Any other URL we will remember and load regularly.
				lastLoadedUrl = urlStr;

				allowLinkLoading = false;
			}
			return allowLinkLoading;
		}

		/**
		 * The list matches the schemes handled in handleUriLoading, plus "mivorio"; a new special
		 * scheme must be added to both places.
		 */
		private boolean isReservedScheme(Uri lastUri) {
			boolean areLoadingLinkSpecially = false;
			if (lastUri != null) {
				String lastUriScheme = lastUri.getScheme();
				if ("mivorio".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("tel".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("mailto".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("geo".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("market".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("vnd.youtube".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("sms".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				} else if ("smsto".equals(lastUriScheme)) {
					areLoadingLinkSpecially = true;
				}
			}
			return areLoadingLinkSpecially;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			// Cancel our progress indicator.
			loadingPage = false;

			// Remove the animation.
			if (Website740706.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Website740706.this.refreshItem, (View) null);
			}

			// Sync cookies after each page load.
			CookieSyncManager.getInstance().sync();

			// Clear history of a loaded blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		};

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank page is never recorded as currentUrl, so refresh and Retry reload the real
			// page instead of the blank one.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			// Show progress indicator.
			loadingPage = true;
			startRefreshAnimation();
		};

		/**
		 * Errors for subresources or earlier pages are ignored; only a failure of the page
		 * currently shown replaces it with a blank page and a dialog.
		 */
		private void showLoadError(WebView view,String url) {

			// Bail out if the current URL isn't the failing URL.
			if (currentUrl == null || !currentUrl.equals(url)) {
				return;
			}

			// Stop and clear the page.
			view.loadUrl("about:blank");

			// Only show the dialog while the activity is resumed and not finishing.
			if (resumed && !isFinishing())
			{
				// Show alert dialog with retry and abort options.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website740706.this);
				builder.setTitle("No Internet connection")
						.setMessage("Please check your connection and try again.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Reload page.
								if (currentUrl != null) {
									view.loadUrl(currentUrl);
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				// Create the dialog and show it.
				builder.create().show();
			}
		}

		/*
		     * These error appear:
		     *
		     * ERROR_AUTHENTICATION = -4;
		     * ERROR_BAD_URL = -12;
		     * ERROR_CONNECT = -6;
		     * ERROR_FAILED_SSL_HANDSHAKE = -11;
		     * ERROR_FILE = -13;
		     * ERROR_FILE_NOT_FOUND = -14;
		     * ERROR_HOST_LOOKUP = -2;
		     * ERROR_IO = -7;
		     * ERROR_PROXY_AUTHENTICATION = -5;
		     * ERROR_REDIRECT_LOOP = -9;
		     * ERROR_TIMEOUT = -8;
		     * ERROR_TOO_MANY_REQUESTS = -15;
		     * ERROR_UNKNOWN = -1;
		     * ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
		     * ERROR_UNSUPPORTED_SCHEME = -10;
		     */

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

			error.getErrorCode();
			showLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// After the render process is gone the WebView cannot be used again, so it is
			// destroyed and the field nulled; returning true keeps the app process running. Later
			// code checks webView for null before using it.
			if (webView instanceof WebView) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUriLoading(view, request.getUrl());
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override @SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Empty or null URLs are consumed here so the WebView does not try to load them.
			if ((url == null) || url.equals("")) {
				// These URLs can't be loaded.  Remember the last load URL and ignore the load request.
				lastLoadedUrl = url;

				return true;
			}

			return handleUriLoading(view, Uri.parse(url));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website740706_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the content ad id is not set yet, get a new one.
		if (contentAdId == -1) {
			contentAdId = AdIdGenerator.generate(this);
		}

		// Set the toolbar title.
		setToolbarTitle(R.string.Website740706_activity_title);

		// Set up cookie syncing.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);

		// Client for chrome items such as show status.
		this.webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		// Connect to the web view client to handle page items such as back button.
		this.webView.setWebViewClient(new PageClient());

		// Enable JavaScript.
		this.webView.getSettings().setJavaScriptEnabled(true);

		// JavaScript is allowed to open new windows
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Enable touch support.
		this.webView.getSettings().setLightTouchEnabled(true);

		// Enable Database.
		this.webView.getSettings().setDatabaseEnabled(true);
		// Puts WebView database files under the app's own private data directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		// Enable DOM Storage
		this.webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Use built-in zoom controls but disable the on-screen controls.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays enabled while the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setDisplayZoomControls(false);

		// Enable zooming
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Add download listener that hands downloads to another app.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					// When no app can view this MIME type, the URL is opened in a browser instead.
					LinkHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Look for a passed in page.
		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev546104.app980709.NAVIGATION_PAGE");
		}

		// If there is navigation parameter load it.
		if ((startPage != null) && !startPage.equals("")) {
			this.webView.loadUrl("file:///android_asset/Website740706" + startPage);
		}
		// If there is a saved instance load it.
		else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Website740706_webview_content));
		}

		// Handle bottom ad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Get the animation control, but not spin it.
		refreshItem = menu.findItem(R.id.refresh);

		// Check if we are still loading a page. Start the animation if necessary.
		if (loadingPage) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the content ad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and leaves the activity only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handledMenu = true;
		if (itemId == R.id.refresh) {
			if (this.webView != null) {
				if (currentUrl != null) {
					this.webView.loadUrl(currentUrl);
				} else {
					this.webView.reload();
				}
			}
		} else {
			handledMenu = super.onOptionsItemSelected(item);
		}
		return handledMenu;
	}

	/**
	 * The method is looked up by name, and a missing method or a failed call is silently ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// Results for other request codes, or results that arrive with no pending callback, go to
		// the parent class.
		if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
			// Let parent handle this.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result, which happens when the request is interrupted, counts as a denial.
		boolean allow = grantResults.length > 0;
		for (int permission : grantResults) {
			if (permission != PackageManager.PERMISSION_GRANTED) {
				allow = false;
				break;
			}
		}

		pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
		pendingLocationCallback = null;
		pendingLocationOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	WebView webView;
	MenuItem refreshItem;
}
