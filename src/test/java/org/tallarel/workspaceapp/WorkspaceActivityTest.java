/*
 * Checks, under Robolectric, how the launcher activity sets up and drives its WebView. Each test
 * launches the activity fresh, finds the WebView and the error panel by their positions under the
 * content view, and calls the installed WebViewClient's callbacks directly with hand-built
 * requests. The request helpers let each flag the client might test (main frame, gesture,
 * redirect, method) be varied on its own. Toasts and started activities are read back through
 * Robolectric shadows, and a shadowed CookieManager counts flushes so cookie persistence can be
 * followed through the lifecycle.
 */
package org.tallarel.workspaceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkspaceActivityTest.CountingCookieManager.class)
public class WorkspaceActivityTest {
    /**
     * Taken from the build config, so every expected URL follows whatever origin the build
     * targets.
     */
    private static final String ORIGIN = BuildConfig.WORKSPACE_ORIGIN;

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ViewGroup root;
    private WebView webView;
    private WebViewClient client;
    private ViewGroup panel;

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry and returns null
        // when there is none, in which case the next line throws NullPointerException.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Loading the class by the component's name keeps the activity class unnamed here; setup()
        // runs create, start, postCreate, resume and visible, so the views exist on return.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    @Before
    public void setUp() throws ClassNotFoundException {
        controller = launch();
        activity = controller.get();
        // The tests expect the WebView at index 0 of the activity's root and the error panel at
        // index 1, so reordering that layout breaks every test.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        panel = (ViewGroup) root.getChildAt(1);
        // The client the activity installed, so tests can fire its callbacks without any real page
        // load.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startsAtWorkspaceHomeWithLockedDownWebView() {
        assertEquals(ORIGIN + "/workspace-app", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Outreach Workspace", text(0));
        assertEquals("Retry", text(2));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getUserAgentString().endsWith(" ContinuumWorkspace/1"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        // Reads the setting through the counting CookieManager registered in @Config, the same
        // instance the activity gets.
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
    }

    @Test
    public void keepsNavigationOnTheOrigin() {
        // False means the WebView loads the in-origin link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, tap(ORIGIN + "/workspace-app/x")));
        // Each URL differs from the origin only by port, scheme, user info or host, so the origin
        // check must compare all of these, not the host alone.
        for (String other : new String[] {"https://workspace.outreach.example:8443/",
                "http://workspace.outreach.example/", "https://u@workspace.outreach.example/",
                "https://other.example/"}) {
            assertTrue(other, client.shouldOverrideUrlLoading(
                    webView, request(other, true, false, false, "GET")));
        }
        assertTrue(client.shouldOverrideUrlLoading(
                webView, request("https://other.example/", true, true, true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(
                webView, request("https://other.example/", false, true, false, "GET")));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("https://other.example/")));
        assertEquals(activity.getString(R.string.outside_workspace),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersOtherOriginsSubresourcesWithEmpty403() throws Exception {
        // Null tells the WebView to fetch the same-origin resource normally.
        assertNull(client.shouldInterceptRequest(webView, tap(ORIGIN + "/app.js")));
        WebResourceResponse blocked =
                client.shouldInterceptRequest(webView, tap("https://cdn.example/app.js"));
        assertEquals(403, blocked.getStatusCode());
        // read() returns -1 at the end of the stream, so the 403 response has an empty body.
        assertEquals(-1, blocked.getData().read());
    }

    @Test
    public void handsOnlyWellFormedTappedContactLinksFromResourcesPage() {
        // Contact links are handed out only while this page, with its contacts tab query, is
        // loaded.
        webView.loadUrl(ORIGIN + "/workspace-app/resources?tab=contacts");
        assertHandedOut(Intent.ACTION_DIAL, "tel:+15551234567;ext=12");
        assertHandedOut(Intent.ACTION_SENDTO, "mailto:help.desk@outreach.example");
        assertHandedOut(Intent.ACTION_VIEW, "https://maps.example.org:443/office");
        assertEquals(0, ShadowToast.shownToastCount());
        // A too-short phone number, localhost, user info and a non-default port are each refused
        // with the outside-workspace toast.
        for (String link : new String[] {"tel:12", "https://localhost/",
                "https://u@maps.example.org/", "https://maps.example.org:8443/"}) {
            assertNotHandedOut(tap(link));
        }
        // A POST is refused even when tapped in the main frame.
        assertNotHandedOut(request("tel:5551234", true, true, false, "POST"));
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowToast.reset();
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("tel:5551234")));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.no_contact_app),
                ShadowToast.getTextOfLatestToast());
        // This path, with a trailing slash and no tab query, doesn't count as the contacts page,
        // so even a valid phone link is refused.
        webView.loadUrl(ORIGIN + "/workspace-app/resources/");
        assertNotHandedOut(tap("tel:5551234"));
    }

    @Test
    public void showsErrorPanelAndRetriesLastInOriginPage() {
        client.onPageStarted(webView, ORIGIN + "/workspace-app/reports", null);
        client.onPageStarted(webView, "https://other.example/", null);
        client.onReceivedError(webView, request(ORIGIN + "/a.png", false, false, false, "GET"),
                null);
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(webView, tap(ORIGIN + "/workspace-app/reports"), null);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.connection_error), text(1));

        // Child 2 of the panel is the Retry button; it hides the panel and reloads the last
        // in-origin page.
        panel.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(ORIGIN + "/workspace-app/reports", shadowOf(webView).getLastLoadedUrl());

        // History updates also record the retry target, again ignoring the off-origin one.
        client.doUpdateVisitedHistory(webView, ORIGIN + "/workspace-app/files", false);
        client.doUpdateVisitedHistory(webView, "https://other.example/", false);
        boolean[] cancelled = {false};
        // The handler must be cancelled, and the panel shows the trust error in place of the
        // connection error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(activity.getString(R.string.trust_error), text(1));
        panel.getChildAt(2).performClick();
        assertEquals(ORIGIN + "/workspace-app/files", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksWebViewHistoryThenFinishes() {
        // Two history entries let the first back press go back once, which also hides the error
        // panel.
        shadowOf(webView).pushEntryToHistory(ORIGIN + "/workspace-app");
        shadowOf(webView).pushEntryToHistory(ORIGIN + "/workspace-app/reports");
        client.onReceivedError(webView, tap(ORIGIN + "/workspace-app/reports"), null);
        activity.onBackPressed();
        assertEquals(ORIGIN + "/workspace-app", webView.getUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        // At the first entry nothing is left to go back to, so back falls through and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void padsRootByBarsCutoutAndKeyboard() {
        // Per side, the expected padding is the largest inset: left 30 from the cutout, top 24
        // from the bars, bottom 300 from the keyboard, which beats the bars' 48.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build());
        assertEquals(30, root.getPaddingLeft());
        assertEquals(24, root.getPaddingTop());
        assertEquals(0, root.getPaddingRight());
        assertEquals(300, root.getPaddingBottom());
    }

    @Test
    public void flushesCookiesAndDestroysWebView() throws Exception {
        // Read by reflection, so renaming the activity's cookieWrites field breaks this test.
        ExecutorService cookieWrites = ReflectionHelpers.getField(activity, "cookieWrites");
        // The counter is static and outlives each test, so it is zeroed before counting.
        CountingCookieManager.flushes.set(0);
        client.doUpdateVisitedHistory(webView, ORIGIN + "/workspace-app/files", false);
        client.doUpdateVisitedHistory(webView, "https://other.example/", false);
        // Waiting on an empty task lets earlier queued flushes finish first, as long as the
        // executor runs its tasks in order.
        cookieWrites.submit(() -> { }).get();
        // Two history updates, one of them off the origin, are expected to give a single flush.
        assertEquals(1, CountingCookieManager.flushes.get());
        controller.pause().stop();
        // Stopping the activity is expected to flush once more.
        assertEquals(2, CountingCookieManager.flushes.get());
        controller.destroy();
        assertTrue(cookieWrites.isShutdown());
        // Destroy must detach the WebView from its parent and destroy it, after the executor has
        // been shut down.
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    private void assertHandedOut(String action, String link) {
        assertTrue(client.shouldOverrideUrlLoading(webView, tap(link)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(Uri.parse(link), started.getData());
    }

    private void assertNotHandedOut(WebResourceRequest request) {
        // Resetting makes the count below cover only this one request.
        ShadowToast.reset();
        assertTrue(client.shouldOverrideUrlLoading(webView, request));
        // The URL serves as the failure message, naming which link was wrongly handed out.
        assertNull(request.getUrl().toString(), shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.outside_workspace),
                ShadowToast.getTextOfLatestToast());
    }

    private String text(int panelChild) {
        return ((TextView) panel.getChildAt(panelChild)).getText().toString();
    }

    /**
     * A tap is a main-frame GET with a user gesture that is not a redirect.
     */
    private static WebResourceRequest tap(String url) {
        return request(url, true, true, false, "GET");
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture,
                                              boolean redirect, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Robolectric's CookieManager flushes nothing; this one counts the flushes asked of it. */
    @Implements(CookieManager.class)
    public static class CountingCookieManager extends ShadowCookieManager {
        /**
         * Atomic because flushes may run on the executor thread while the test thread reads the
         * count.
         */
        static final AtomicInteger flushes = new AtomicInteger();
        /**
         * A real RoboCookieManager keeps cookie behaviour and only flush() is replaced to count
         * calls.
         */
        private static final CookieManager COUNTING = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes.incrementAndGet();
            }
        };

        /**
         * Every CookieManager.getInstance() call, the activity's included, gets the one counting
         * instance.
         */
        @Implementation
        protected static CookieManager getInstance() {
            return COUNTING;
        }
    }
}
