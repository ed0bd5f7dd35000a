/*
 * Drives the home screen and the two WebView screens, Facebook69459 and Website769589, under
 * Robolectric. A home-screen tap is simulated, and the intent it starts is either checked or used
 * to build the target screen, so a screen runs as if launched from its section. No page really
 * loads: the tests call the installed WebViewClient and DownloadListener directly, then read the
 * shadow's last loaded URL, its history, the started activities and the latest toast or dialog.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartAndWebScreensTest {

    /**
     * Prefix for comparing component class names.
     */
    private static final String PKG = "com.mivorio.dev842139.app1020228.";
    /**
     * The asset page the Facebook screen must load first.
     */
    private static final String FB_PAGE = "file:///android_asset/Facebook69459/index.html";

    /** Taps the section at position on the home screen and returns the intent it sent. */
    private static Intent tapSection(int position) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = findList(home);
        // A row view is built fresh from the adapter, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    private static ListView findList(MainActivity home) {
        return (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Opens the Facebook screen (the sixth section) from the home screen. */
    private static Facebook69459 openFacebook() {
        // Position 5 is the sixth section in the home list.
        return Robolectric.buildActivity(Facebook69459.class, tapSection(5)).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void homeListsTheSevenSectionsAndOpensEach() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = findList(home);
        // The expected screen classes come from the same resource array, in section order.
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = {"Audio 1", "Audio 2", "Audio 3", "Audio 4", "Audio 5", "Facebook", "Website"};
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // Each row must be a TextView showing its section title.
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            assertEquals(classes[i], tapSection(i).getComponent().getClassName());
        }
    }

    @Test
    public void eachWebScreenLoadsItsShippedPage() throws Exception {
        assertEquals(FB_PAGE, shadowOf(webView(openFacebook())).getLastLoadedUrl());
        Activity website = Robolectric.buildActivity(Website769589.class, tapSection(6)).setup().get();
        assertEquals("file:///android_asset/Website769589/index.html", shadowOf(webView(website)).getLastLoadedUrl());
        assertEquals("Website", ((android.support.v7.app.AppCompatActivity) website).getSupportActionBar().getTitle());
        // AssetManager.open throws IOException when a file is absent, which fails the test, so
        // both shipped pages must be packaged.
        website.getAssets().open("Website769589/index.html").close();
        website.getAssets().open("Facebook69459/index.html").close();
    }

    @Test
    public void upGoesBackToTheHomeScreen() {
        Facebook69459 screen = openFacebook();
        // A menu item with android.R.id.home stands in for tapping Up in the action bar.
        assertTrue(screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertEquals(PKG + "MainActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheCurrentPage() {
        Facebook69459 screen = openFacebook();
        RoboMenu menu = new RoboMenu(screen);
        // The options menu must be created first, or there is no refresh item to inspect.
        screen.onCreateOptionsMenu(menu);
        String page2 = "file:///android_asset/Facebook69459/page2.html";
        // onPageStarted swaps the refresh item's action view for a ProgressBar, and onPageFinished
        // removes it again.
        client(screen).onPageStarted(webView(screen), page2, null);
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        client(screen).onPageFinished(webView(screen), page2);
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // Refresh reloads page2, the URL last reported through the client callbacks, not FB_PAGE,
        // which was last passed to loadUrl.
        webView(screen).loadUrl(FB_PAGE);
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertEquals(page2, shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Facebook69459 screen = openFacebook();
        ShadowWebView web = shadowOf(webView(screen));
        // Two history entries: the first back calls goBack and keeps the screen open. The second
        // back leaves the goBack count at 1 and finishes the screen.
        web.pushEntryToHistory(FB_PAGE);
        web.pushEntryToHistory("file:///android_asset/Facebook69459/page2.html");
        pressBack(screen);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backLeavesAScreenWhoseRendererIsGone() {
        // These screens are built without an intent. Once onRenderProcessGone reports the crash as
        // handled (true), back must finish the screen instead of walking history.
        for (Class<? extends Activity> type : new Class[] {Facebook69459.class, Website769589.class}) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            assertTrue(client(screen).onRenderProcessGone(webView(screen), null));
            pressBack(screen);
            assertTrue(screen.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // A full press is sent, key down then key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void appLinksGoToTheMatchingAppOrToastWhenNoneCanTakeThem() {
        // Each row holds the link, the action of the intent it must start, and the toast shown
        // when no app can take it.
        String[][] links = {
            {"tel:+15550100", Intent.ACTION_DIAL, "No dialer available"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "No email clients configured"},
            {"geo:0,0?q=Main+Street+1", Intent.ACTION_VIEW, "No app found to open the map location"},
            {"market://details?id=x", Intent.ACTION_VIEW, "No app found to open the market link"},
            {"sms:+15550100", Intent.ACTION_SENDTO, "No app found to open the link"},
        };
        for (Class<? extends Activity> type : new Class[] {Facebook69459.class, Website769589.class}) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            for (String[] link : links) {
                assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
                Intent sent = shadowOf(screen).getNextStartedActivity();
                assertEquals(link[1], sent.getAction());
                // Only the scheme-specific part is compared, so the sent intent's scheme need not
                // match the link's.
                assertEquals(Uri.parse(link[0]).getSchemeSpecificPart(), sent.getData().getSchemeSpecificPart());
            }
            // With checkActivities on, startActivity throws ActivityNotFoundException for any
            // intent no installed activity resolves. None are installed here, so every link takes
            // the toast path. The flag is switched back off before the next screen.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            for (String[] link : links) {
                assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
                assertEquals(link[2], ShadowToast.getTextOfLatestToast());
            }
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void internalLinksOpenInsideTheApp() {
        Facebook69459 screen = openFacebook();
        // A link to an asset page returns false, so the WebView loads it in place and no activity
        // starts.
        assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "file:///android_asset/Facebook69459/page2.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // In a mivorio: link, the host names the screen class and the path becomes the page inside
        // that screen's asset folder: here page2.html under Website769589.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Website769589/page2.html"));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PKG + "Website769589", sent.getComponent().getClassName());
        Activity website = Robolectric.buildActivity(Website769589.class, sent).setup().get();
        assertEquals("file:///android_asset/Website769589/page2.html", shadowOf(webView(website)).getLastLoadedUrl());

        // A host that names no screen class gives a toast and nothing else.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://NoSuchScreen"));
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedMainPageOffersRetryWhichLoadsItAgain() {
        Facebook69459 screen = openFacebook();
        WebView web = webView(screen);
        client(screen).onPageStarted(web, FB_PAGE, null);
        // When the page being loaded fails, the WebView is cleared to about:blank and a dialog
        // titled for the error is shown.
        client(screen).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", FB_PAGE);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work done by the positive button runs only after the main looper is idled, and it
        // reloads the failed page.
        ShadowLooper.idleMainLooper();
        assertEquals(FB_PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aDownloadLinkIsHandedToAnotherApp() {
        Facebook69459 screen = openFacebook();
        String file = "https://example.com/guide.pdf";
        // A download is not handled in the app: it becomes an ACTION_VIEW intent carrying the URL
        // and its MIME type.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse(file), sent.getData());
        assertEquals("application/pdf", sent.getType());
    }
}
