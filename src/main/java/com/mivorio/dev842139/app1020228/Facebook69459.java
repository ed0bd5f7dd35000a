/*
 * Hosts a WebView that shows either a configured start page or an asset page named in the
 * launching intent, with toolbar refresh, back navigation through page history and a banner ad.
 * ChromeClient answers database quota and geolocation prompts. A geolocation callback waiting on
 * runtime permission is kept in shared fields until onRequestPermissionsResult completes it under
 * request code 1. PageClient tracks the current URL for refresh and retry, and swaps the refresh
 * item's progress view on page start and finish. It sends link clicks through handleUrlLoading,
 * which either hands them to other apps by intent or lets the WebView load them, and it keeps
 * lastUrl so an about:blank navigation can replay the previous one.
 */
package com.mivorio.dev842139.app1020228;

import android.Manifest;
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

public class Facebook69459 extends MivorioActivity {

  /**
   * Both location permissions are always requested together under request code 1, from the direct
   * path and from the rationale dialog.
   */
  private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * A single static checker is shared by every instance; isParentReachable asks it about
   * "material".
   */
  private static MivorioActivity.MaterialChecker materialChecker = new MivorioActivity.MaterialChecker();

  WebView webView;
  /**
   * Set in onCreateOptionsMenu and null until the menu exists, so each use null-checks it.
   */
  MenuItem refreshItem;
  /**
   * Holds the last non-blank URL that started loading; refresh and the retry dialog reload this
   * rather than the about:blank error page.
   */
  private String currentUrl;
  /**
   * True only between onResume and onPause; showNoConnectionDialog uses it to avoid showing a
   * dialog while the activity is in the background.
   */
  private boolean resumed;
  /**
   * -1 means not yet read; onCreate fills it from AppConfig.
   */
  int appConfigId = -1;
  private int savedIndex = -1;
  private boolean handleExternalIntents = false;
  /**
   * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can still show
   * the spinner.
   */
  private boolean pageLoading = false;
  /**
   * Starts false, in which case every page geolocation prompt is answered with a denial.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomControlsEnabled = true;
  /**
   * Hold one page's geolocation request while the runtime permission flow runs;
   * onRequestPermissionsResult answers the request and then clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Looks up the named public no-argument WebView method by reflection and calls it, swallowing
   * lookup and invocation failures; it does nothing once webView has been nulled after renderer
   * loss.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException e) {
        // ignore - do nothing
      } catch (IllegalAccessException e) {
        // ignore - do nothing
      } catch (InvocationTargetException e) {
        // ignore - do nothing
      }
    }
  }

  /**
   * Accepts only a file URL with an empty authority whose path starts with the activity's asset
   * folder and has no "." or ".." segment. For example, a path "…/a/../b" fails on "..", and any
   * URL with a host fails the authority test.
   */
  private static boolean isAssetContentUrl(String contentUrl) {
    Uri uri = Uri.parse(contentUrl);
    String path = uri.getPath();
    if (!"file".equals(uri.getScheme()) || (uri.getAuthority() != null && uri.getAuthority().length() > 0)
        || path == null || !path.startsWith("/android_asset/Facebook69459")) {
      return false;
    }
    // Splitting on both slash and backslash also catches ".." segments written with backslashes.
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment) || ".".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Replaces the refresh icon with a spinner; onPageFinished restores the icon by clearing the
   * action view.
   */
  protected final void showLoadingState() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Facebook69459_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return materialChecker.isReachable(this, "material");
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
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // The config id is read only once per instance, while the field still holds its -1 default.
    if (appConfigId == -1) {
      appConfigId = AppConfig.getConfigId(this);
    }

    setToolbarTitle(R.string.Facebook69459_activity_title);

    // The sync manager instance must exist before onPause, onResume and onPageFinished call
    // getInstance.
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
    // Places the web database under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookies are set only on Lollipop and later, the level
    // these calls need.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }



    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // A single flag drives pinch zoom, overview mode and wide viewport, while the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomControlsEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
    webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

    // Downloads go to any app that handles ACTION_VIEW for the URL and MIME type; if no app is
    // found, IntentHelper.openUrl is tried with the bare URL.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
          long contentLength) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });


    // Start page order: a non-empty NAVIGATION_PAGE extra names a path under the asset folder;
    // without one, saved WebView state is restored if present, otherwise the configured start URL
    // loads.
    String destinationUrl = "";
    Intent intent = getIntent();
    if (intent != null) {
      destinationUrl = intent.getStringExtra("com.mivorio.dev842139.app1020228.NAVIGATION_PAGE");
    }

    if (destinationUrl == null || destinationUrl.equals("")) {
      if (icicle != null) {
        webView.restoreState(icicle);
      } else {
        webView.loadUrl(getString(R.string.Facebook69459_webview_content));
      }
    } else {
      // For example, an extra "/index.html" gives a file URL inside the asset folder that passes
      // the check, while "/../x" is rejected and the start URL loads instead.
      String contentUrl = "file:///android_asset/Facebook69459" + destinationUrl;
      if (isAssetContentUrl(contentUrl)) {
        webView.loadUrl(contentUrl);
      } else {
        webView.loadUrl(getString(R.string.Facebook69459_webview_content));
      }
    }

    // The same banner load runs again from onDelayedAdLoad.
    AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // onPageStarted may run before the menu exists, so a load already in progress gets its spinner
    // here.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      showLoadingState();
    }


    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView's history; the activity handles it only when there is no
    // history or the WebView is gone.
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
          // currentUrl is preferred so that refreshing while the blank error page is shown reloads
          // the page that failed, not about:blank.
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
    // Pauses the WebView through the reflection helper, then stops cookie syncing until onResume
    // restarts it.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending prompt is handled here; every other result goes to the
    // superclass.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean allGranted = true;

      // An empty result array, as when the request is interrupted, counts as a denial, and a
      // single denied permission denies the prompt.
      if (grantResults.length > 0) {
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }
      } else {
        allGranted = false;
      }

      // The final false asks WebView not to retain the decision, so the page will prompt again
      // next time.
      pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;

    } else {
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
  public void onSaveInstanceState(Bundle outState) {
    // Saves the WebView's back/forward state so onCreate can restore it when no navigation extra
    // is given.
    if (webView != null) {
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

  @Override
  protected void setContentView() {
    super.setContentView(R.layout.webview_main);
  }

  final class ChromeClient extends WebChromeClient {

    /**
     * For example, an estimated size of 5 MB yields a 10 MB quota, whatever the current quota is.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Set a 2x quota for the database.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // If both location permissions are already granted, the page is allowed at once; otherwise
      // the callback is stored and both permissions are requested, with a rationale dialog first
      // when the system advises one.
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Facebook69459.this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(Facebook69459.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // permission is granted
          callback.invoke(origin, true, false);
        } else {
          // permission has not been granted - need to request it
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook69459.this,
              Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Facebook69459.this,
                  Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            // OK starts the permission request, whose answer arrives in
            // onRequestPermissionsResult; Cancel denies the page directly.
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Facebook69459.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            // Dismissing the dialog by back or outside touch also denies, so the page is never
            // left without an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Facebook69459.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Facebook69459.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  final class PageClient extends WebViewClient {

    /**
     * Last URL routed through the overrides; an about:blank navigation replays it.
     */
    String lastUrl = "";

    private void showNoConnectionDialog(final WebView view, final String urlFailingLoad) {
      // Reacts only when the failing URL is the current page, so failed subresources with other
      // URLs show no dialog; the WebView is blanked to hide the error page.
      if (currentUrl != null && currentUrl.equals(urlFailingLoad)) {

        view.loadUrl("about:blank");

        if (resumed && !isFinishing()) {
          AlertDialog.Builder alert = new AlertDialog.Builder(Facebook69459.this);
          alert.setTitle("No Internet connection");
          alert.setMessage("Please check your connection and try again.");
          alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Retry can reload the failed page because onPageStarted never stores about:blank in
              // currentUrl.
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });

          alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          });
          alert.create().show();
        }

      }
    }

    @Override
    public final void onLoadResource(final WebView view, final String url) {

    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, null);
      }

      // Cookies are flushed to storage after each finished page.
      CookieSyncManager.getInstance().sync();

      // When the blank error page finishes, the back list is cleared, so back cannot return to the
      // failed page or anything before it.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(final WebView view, final String url, Bitmap favicon) {

      // Skipping about:blank keeps currentUrl pointing at the failed page for refresh and retry.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      showLoadingState();

    }

    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description,
        final String failingUrl) {
      showNoConnectionDialog(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
      showNoConnectionDialog(view, request.getUrl().toString());
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
      // After the renderer dies, this WebView cannot be used again. Returning true keeps the app
      // process alive. Later code, onKeyDown included, null-checks webView.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }

      return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      return handleUrlLoading(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

      // A null or empty URL is recorded and blocked without any routing.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri loadingUrl = Uri.parse(url);

      return handleUrlLoading(view, loadingUrl);
    }

    /**
     * Builds a scheme intent through IntentHelper and starts it; any failure shows a toast and
     * returns false, though callers here still report the URL as handled.
     */
    private boolean launchExternalIntent(final Uri url, final String protocol) {

      lastUrl = url.toString();

      try {
        Intent newIntent = IntentHelper.createSchemeIntent(url, protocol);
        startActivity(newIntent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Records the data URI as lastUrl, then starts a plain action intent; on failure a toast
     * appears unless errorMsgResId is 0.
     */
    private boolean launchIntentOrToast(final String action, final Uri data, final int errorMsgResId) {

      lastUrl = data.toString();

      try {
        Intent newIntent = new Intent(action, data);
        startActivity(newIntent);
        return true;
      } catch (Exception e) {
        // no app to handle the intent
        if (errorMsgResId != 0) {
          Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Returns true when the app deals with the URL itself and false to let the WebView load it.
     * Checks run in order: internal URLs, then tel, then sms/smsto only while external intents are
     * off, then mailto, geo, market and vnd.youtube, then the fallback.
     */
    private boolean handleUrlLoading(WebView currentWebView, Uri loadingUrl) {

      boolean internalUrl = UrlChecker.isInternalUrl(loadingUrl);

      String scheme = loadingUrl.getScheme();
      String fullUrl = loadingUrl.toString();

      if (internalUrl) {
        boolean showErrorToast = true;
        // Internal URLs are never loaded in the WebView; if IntentHelper cannot open one, a toast
        // shows its display form.
        if (IntentHelper.openInternalUrl(Facebook69459.this, loadingUrl)) {
          showErrorToast = false;
        }
        if (showErrorToast) {
          Toast.makeText(getApplicationContext(), getString(
              R.string.failed_to_open_url, UrlChecker.getDisplayUrl(loadingUrl)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = loadingUrl.toString();

        return true;
      } else if ("tel".equals(scheme)) {
        // Only tel URIs are normalized before wrapping; every other scheme is wrapped as received.
        Uri next = UrlIntentFactory.wrapUri(UrlChecker.normalizeUri(loadingUrl), 5432);
        launchIntentOrToast(Intent.ACTION_DIAL, next, R.string.dialer_not_available);
        return true;
      } else if (!handleExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri next = UrlIntentFactory.wrapUri(loadingUrl, 5432);
        launchExternalIntent(next, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        Uri next = UrlIntentFactory.wrapUri(loadingUrl, 5418);
        launchIntentOrToast(Intent.ACTION_VIEW, next, R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        Uri next = UrlIntentFactory.wrapUri(loadingUrl, 5418);
        launchIntentOrToast(Intent.ACTION_VIEW, next, R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        Uri next = UrlIntentFactory.wrapUri(loadingUrl, 5432);
        launchIntentOrToast(Intent.ACTION_VIEW, next, R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        Uri next = UrlIntentFactory.wrapUri(loadingUrl, 5383);
        launchIntentOrToast(Intent.ACTION_VIEW, next, R.string.no_app_found_to_open_url);
        return true;
      } else {
        if (handleExternalIntents) {
          String resolvedUrl = null;
          Uri httpsUrl = null;
          try {

            // Web URLs load in place; any other scheme is resolved through UrlIntentFactory and
            // opened outside the WebView.
            if (UrlChecker.isWebUrl(loadingUrl)) {
              lastUrl = fullUrl;
              return false;
            } else {
              httpsUrl = UrlIntentFactory.resolveUri(loadingUrl);
              resolvedUrl = httpsUrl.toString();
              try {
                IntentHelper.openUrl(currentWebView.getContext(), resolvedUrl);
              } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              }
              lastUrl = resolvedUrl;
              return true;
            }
          } catch (Exception e) {

            // Any exception while resolving or opening gives a toast naming the URL, using the
            // resolved form when one was built, and the link is consumed.
            if (UrlChecker.isWebUrl(loadingUrl)) {
              Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url,
                      UrlChecker.toDisplayText(UrlChecker.getDisplayUrl(loadingUrl))), Toast.LENGTH_SHORT)
                  .show();
              lastUrl = fullUrl;
              return true;
            } else if (httpsUrl != null) {
              Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(httpsUrl)), Toast.LENGTH_SHORT)
                  .show();
              lastUrl = resolvedUrl;
              return true;
            } else {
              Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(loadingUrl)),
                  Toast.LENGTH_SHORT).show();
            }

            lastUrl = fullUrl;
            return true;
          }

        } else {


          // The WebView's own asset page is let through to load in place.
          if ("file:///android_asset/webkit/".equals(fullUrl)) {
            return false;
          } else if ("about:blank".equalsIgnoreCase(fullUrl)) {

            // about:blank replays lastUrl: if it had an app scheme such as tel, it is routed again
            // through handleUrlLoading and its intent fires again; otherwise it is loaded in the
            // WebView.
            Uri lastUri = Uri.parse(lastUrl);
            boolean loadLastIntent = false;
            if (lastUri != null) {
              String lastScheme = lastUri.getScheme();
              if ("mivorio".equals(lastScheme)
                  || "tel".equals(lastScheme)
                  || "mailto".equals(lastScheme)
                  || "geo".equals(lastScheme)
                  || "market".equals(lastScheme)
                  || "vnd.youtube".equals(lastScheme)
                  || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                loadLastIntent = true;
              }
            }
            if (loadLastIntent) {
              handleUrlLoading(currentWebView, lastUri);

            } else {
              // load the last url
              currentWebView.loadUrl(lastUrl);
            }
            return true;
          } else {
            // Any other URL is recorded and loaded by the WebView itself.
            lastUrl = fullUrl;
            return false;
          }
        }
      }

    }

  }
}
