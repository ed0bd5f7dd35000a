/*
 * Hosts a WebView screen: onCreate configures the view and picks the first page, and the two inner
 * clients then handle page events. PageClient.handleUrl decides for each navigation whether the
 * view loads the URL itself or hands it to another app through an intent. It records each decision
 * in lastUrl so that a later about:blank request can replay it. ChromeClient stores a pending
 * geolocation prompt in geoCallback and geoOrigin until onRequestPermissionsResult answers it
 * under request code 1. Page callbacks and the options menu share pageLoading and refreshItem,
 * because the menu may be built after a page has already started loading.
 */
package com.mivorio.dev842139.app1020228;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website769589 extends MivorioActivity {

	/**
	 * A value of -1 means the style has not been resolved yet, so onCreate fills it from AppConfig
	 * only on the first pass.
	 */
	int styleId = -1;
	WebView webView;
	MenuItem refreshItem;
	private int savedIndex = -1;
	/**
	 * Holds the last URL reported by onPageStarted other than about:blank. Refresh reloads it, and
	 * showRetryDialog compares against it to tell a main-page failure from a failing subresource.
	 */
	private String currentUrl;
	/**
	 * While false, sms and smsto go through openExternalUri and unknown schemes fall through to
	 * the later branches of handleUrl. While true, every non-web URL is resolved and opened
	 * outside the view.
	 */
	private boolean handleExternalSchemes = false;
	/**
	 * Is true between onPageStarted and onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu built mid-load still shows the spinner.
	 */
	private boolean pageLoading = false; 
	/**
	 * While false, the view's geolocation setting is left alone and every page prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Is true only between onResume and onPause, and the retry dialog is built only while it
	 * holds.
	 */
	private boolean resumed;
	/**
	 * One flag drives all four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both fields are non-null only while a permission request for a page prompt is outstanding,
	 * and both are cleared once that prompt has been answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both permissions are requested together, and a prompt is allowed only when both are granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static MivorioActivity.MaterialChecker reachabilityChecker = new MivorioActivity.MaterialChecker();
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on the view. Any lookup or
	 * invocation failure is swallowed, and nothing happens once webView has been nulled after a
	 * renderer crash.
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
	
	/**
	 * Has no effect until onCreateOptionsMenu has captured refreshItem. onPageFinished removes the
	 * spinner again by setting the action view to null.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website769589_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (styleId == -1) {
			styleId = AppConfig.getStyleId(this);
		}

		setToolbarTitle(R.string.Website769589_activity_title);
		// The instance is created here because onResume, onPause and onPageFinished all call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Enable the use of mixed content in the WebView
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Zoom gestures follow the flag, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Each download is offered to any app that can view the URL with its reported MIME type.
		// If no such app exists, the URL is opened through IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent
					.getStringExtra("com.mivorio.dev842139.app1020228.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/" + "Website769589"
					+ navigationPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website769589_webview_content));
			}
		}
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so that page callbacks can swap its action view. If a page is already
		// loading, the spinner is shown right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first, and only when no history is left does the
		// activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:

			if (webView != null) {
				// Refresh uses currentUrl rather than the view's own page. After showRetryDialog
				// has loaded about:blank, it therefore returns to the page that failed.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches both requestPermissions calls in ChromeClient. With no
			// pending prompt, the result is passed to the superclass.
			case 1: {
				if ((this.geoCallback == null) || (this.geoOrigin == null)) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}
				boolean allowed = false;
	
				// Access is allowed only if results arrived and every one was granted, so an empty
				// result array counts as a denial.
				if ((grantResults.length > 0)) {
					allowed = true;
					for(int r : grantResults) {
						if (r != PackageManager.PERMISSION_GRANTED) {
							allowed = false;
							break;
						}
					}
				}
	
				// The final false means the answer is not retained, so the page's next prompt goes
				// through this flow again.
				this.geoCallback.invoke(geoOrigin, allowed, false);
				this.geoCallback = null;
				this.geoOrigin = null;
				return;
			}
	
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {
		// Saves the WebView history into the bundle. onCreate restores it only when no navigation
		// extra was passed.
		if (webView != null) {
			webView.saveState(toSave);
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

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(
				String url, 
				String databaseIdentifier, 
				long currentQuota, 
				long estimatedSize, 
				long totalUsedQuota, 
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB is answered with a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		  
		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin, 
				final GeolocationPermissions.Callback callback) {
			// Denies the prompt when geolocation is off and allows it when both permissions are
			// already held. Otherwise it stores the pending prompt, then either asks the system
			// directly or first shows an explanation whose OK button requests the permissions and
			// whose Cancel or dismissal denies.
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Website769589.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Website769589.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
					return;
				}
				geoCallback = callback;
				geoOrigin = origin;
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website769589.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Website769589.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Website769589.this, locationPermissions, 1);
					return;
				}
	
				String requestText = getString(R.string.location_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						switch(id) {
							case DialogInterface.BUTTON_POSITIVE: 
								ActivityCompat.requestPermissions(Website769589.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				
				new AlertDialog.Builder(Website769589.this)
					.setMessage(requestText)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create().show();
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class PageClient extends WebViewClient {
		
		/**
		 * The last URL this client decided about, including URLs sent to other apps. Navigation to
		 * about:blank replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Only a failure of the main page (currentUrl) leads on. The view is then blanked, and
		 * onPageFinished clears the history for about:blank.
		 */
		private void showRetryDialog(final WebView view, String failedUrl) {
			if ((Website769589.this.currentUrl == null) || !Website769589.this.currentUrl.equals(failedUrl)) {
				return;
			}
			view.loadUrl("about:blank");
			
			// The dialog is built only for a foreground activity that is not finishing.
			if (resumed && !isFinishing()) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website769589.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	        			if (Website769589.this.currentUrl != null) {
	    					view.loadUrl(Website769589.this.currentUrl);
	    				}
	                }
	            });
				
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                     dialog.dismiss();
	                }
				});
				dialogBuilder.create().show();
			}
		}
		
		/**
		 * Any exception, including a missing handler, yields a toast and false. The callers in
		 * handleUrl ignore the return value.
		 */
		private boolean openExternalUri(Uri uri, String protocol) {
			// open as external url
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createSchemeIntent(uri, protocol);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns whether an activity was started, recording data in lastUrl either way.
		 */
		private boolean launchIntent(String action, Uri data, int errorMsgResId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// An errorMsgResId of 0 means the failure is silent and no toast is shown.
				if (errorMsgResId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Returns true when the view must not load the URL itself. Internal URLs are checked
		 * first, then tel, then sms and smsto (only when handleExternalSchemes is off), mailto,
		 * geo, market and vnd.youtube, each handed to an intent. After that come either the
		 * external-scheme handling or the about:blank replay.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String protocol = uri.getScheme();
			String urlString = uri.toString();

			if (UrlChecker.isInternalUrl(uri)) {
				if (!IntentHelper.openInternalUrl(Website769589.this, uri)) {
		            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(protocol)) {
				// Only tel URIs are normalized before wrapping.
				launchIntent(Intent.ACTION_DIAL, UrlIntentFactory.wrapUri(UrlChecker.normalizeUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// default behavior, if no custom url extensions are specified
			else if (!Website769589.this.handleExternalSchemes && ("sms".equals(protocol) || "smsto".equals(protocol))) {
				openExternalUri(UrlIntentFactory.wrapUri(uri, 5432), protocol);
				return true;
			}
			else if ("mailto".equals(protocol)) {
				launchIntent(Intent.ACTION_VIEW, UrlIntentFactory.wrapUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(protocol)) {
				launchIntent(Intent.ACTION_VIEW, UrlIntentFactory.wrapUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(protocol)) {
				launchIntent(Intent.ACTION_VIEW, UrlIntentFactory.wrapUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(protocol)) {
				launchIntent(Intent.ACTION_VIEW, UrlIntentFactory.wrapUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// handle any other url if client wants them to be handled like this
			if (Website769589.this.handleExternalSchemes) {
				Uri parsedUri = null;
				String fixedUrl = null;
				try {
					// Web URLs still load inside the view even when external schemes are handled.
					if (UrlChecker.isWebUrl(uri)) {
						lastUrl = urlString;
						// open it in the webView directly
						return false;
					}
					
					parsedUri = UrlIntentFactory.resolveUri(uri);
					fixedUrl = parsedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fixedUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = fixedUrl;
					return true;				
				}
				catch (Exception e) {
					// Every failure keeps the user in the app. A resolved URI that failed to open
					// is reported under its resolved form, and any other URI under its original
					// form.
					String errorMessage;
					if (UrlChecker.isWebUrl(uri)) {
						String search = UrlChecker.toDisplayText(UrlChecker.getDisplayUrl(uri));
						errorMessage = getString(R.string.failed_to_open_url, search);
					}
					else if (parsedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fixedUrl;
						return true;
					}
					else {
						errorMessage = getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri));
					}
		            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					// stay in the app
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// A blank page that follows an intent-handled scheme reruns handleUrl on it, so a
				// mailto link followed by about:blank opens the mail app again. Any other last URL
				// is loaded in the view.
				Uri lastUri = Uri.parse(lastUrl);
				boolean handle = false;
				if (lastUri != null) {
					String lastProtocol = lastUri.getScheme();
					
					handle = 
	    				"mivorio".equals(lastProtocol) ||
	    				"tel".equals(lastProtocol) ||
	    				"mailto".equals(lastProtocol) ||
	    				"geo".equals(lastProtocol) ||
	    				"market".equals(lastProtocol) ||
	    				"vnd.youtube".equals(lastProtocol) ||
	    				"sms".equals(lastProtocol) ||
	    				"smsto".equals(lastProtocol);
				}
	    			
				if (handle) {
					handleUrl(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Any other URL is recorded and loaded by the view.
			lastUrl = urlString;
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Destroys the crashed view and nulls the field so that later null checks skip it.
		 * Returning true reports the crash as handled, so the app process is not terminated.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	        // Destroy the WebView.
	        if (webView != null) {
	        	webView.destroy();
		        webView = null;
	        }
	        return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps the real page after an error
			// replaces it.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Cookies are synced after each finished page.
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank page keeps back navigation from returning to it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view,
				WebResourceRequest request, WebResourceError error) {
			// The newer overload feeds the request URL into the same main-page check.
			String failedUrl = request.getUrl().toString();
			showRetryDialog(view, failedUrl);
		}
		
		@SuppressWarnings("unused")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later this overload is used, while older releases call the string
			// overload below.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// empty urls are not loaded in the webview
			if ((url == null) || url.equals("")) {
				// A null or empty URL is still recorded as the last decision.
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}
}
