/*
 * Hosts a full-screen WebView that stays on the single https origin in
 * BuildConfig.WORKSPACE_ORIGIN and opens first at its /workspace-app page. The WebViewClient lets
 * only that origin load and answers every other subresource with an empty 403. On the resources
 * page it passes a few tapped tel:, mailto: and https links to other apps. If the main document or
 * its certificate fails, the WebView is swapped for an error panel whose Retry button reloads
 * lastPage, the last in-origin URL seen. onCreate must create the WebView and the panel before the
 * first load, because showError and loadWorkspace touch both.
 */
package org.tallarel.workspaceapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkspaceActivity extends ComponentActivity {
    /**
     * Parsed once, and isWorkspaceOrigin checks its host and port on every request, so
     * WORKSPACE_ORIGIN must include a host.
     */
    private static final Uri ORIGIN = Uri.parse(BuildConfig.WORKSPACE_ORIGIN);
    private static final String HOME = BuildConfig.WORKSPACE_ORIGIN + "/workspace-app";

    private final ExecutorService cookieWrites = Executors.newSingleThreadExecutor();
    private WebView workspace;
    private View errorPanel;
    private TextView errorMessage;
    /**
     * Starts at HOME and is replaced only by in-origin URLs, so Retry never reloads a blocked
     * address.
     */
    private String lastPage = HOME;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFF8FAFC);
        setContentView(root);
        // Pads the root by the bar, cutout and keyboard insets so the WebView and panel stay clear
        // of them. requestApplyInsets asks for a fresh dispatch now that the listener is in place.
        root.setOnApplyWindowInsetsListener(this::applyInsets);
        root.requestApplyInsets();
        workspace = new WebView(this);
        workspace.setId(View.generateViewId());
        // With saving off, WebView history is not restored from the Bundle, and lastPage is reset
        // by its initializer, so a recreated activity starts again at HOME.
        workspace.setSaveEnabled(false);
        workspace.setBackgroundColor(0xFFF8FAFC);
        configureWebView();
        root.addView(workspace, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView so the panel draws on top of it when shown.
        addErrorPanel(root);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        loadWorkspace();
    }

    @SuppressWarnings("deprecation")
    private WindowInsets applyInsets(View view, WindowInsets insets) {
        // API 30 and later read the inset types directly and return CONSUMED so children get none.
        // Older releases fall back to the system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        }
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = workspace.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " ContinuumWorkspace/1");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);
        // Cookies from the workspace origin are still accepted. Only third-party cookies in this
        // WebView are refused.
        CookieManager.getInstance().setAcceptThirdPartyCookies(workspace, false);
        workspace.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load in-origin navigations itself. Every other
                // URL is cancelled by the final return true.
                if (isWorkspaceOrigin(request.getUrl())) return false;
                // Only a tapped link in the top frame may leave the app, and the toast appears
                // only when openPublicContact declines it. Redirects, scripted jumps and iframe
                // navigations are dropped without a message.
                if (request.isForMainFrame() && request.hasGesture() && !request.isRedirect()
                        && !openPublicContact(view, request)) {
                    Toast.makeText(WorkspaceActivity.this, R.string.outside_workspace,
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Null lets the WebView fetch normally. A request to any other origin, such as a
                // script from another host, gets an empty 403 body instead of reaching the
                // network.
                return isWorkspaceOrigin(request.getUrl())
                        ? null
                        : new WebResourceResponse("text/plain", "utf-8", 403,
                        "Blocked", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded here as well as in doUpdateVisitedHistory, so a page that fails before
                // it commits is still the one Retry reloads.
                if (isWorkspaceOrigin(Uri.parse(url))) lastPage = url;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                if (isWorkspaceOrigin(Uri.parse(url))) {
                    lastPage = url;
                    // The flush runs on the single-thread executor, so writes stay off the main
                    // thread and run one at a time in navigation order.
                    cookieWrites.execute(() -> CookieManager.getInstance().flush());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Subresource failures are ignored. Only a failed main document replaces the page
                // with the panel.
                if (request.isForMainFrame()) showError(R.string.connection_error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Every certificate error cancels the load, and this screen offers no way to
                // proceed past it.
                handler.cancel();
                showError(R.string.trust_error);
            }
        });
    }

    /**
     * Returns true once the link is handled, even when no app can take it, so the caller then
     * shows no toast. False means the link was not eligible.
     */
    private boolean openPublicContact(WebView view, WebResourceRequest request) {
        // getUrl is the page the user tapped on. A null page or a non-GET request is never handed
        // out. Redirects never get here: shouldOverrideUrlLoading drops them first.
        if (view.getUrl() == null || !"GET".equals(request.getMethod())) return false;
        Uri publicSite = Uri.parse(view.getUrl());
        // The path must equal /workspace-app/resources exactly. getPath drops any query, but
        // /workspace-app/resources/ or any other page fails.
        if (!isWorkspaceOrigin(publicSite)
                || !"/workspace-app/resources".equals(publicSite.getPath())) return false;
        Uri uri = request.getUrl();
        String link = uri.toString();
        String action;
        if (link.matches("tel:\\+?[0-9]{3,15}(;ext=[0-9]{1,10})?")) {
            action = Intent.ACTION_DIAL;
        } else if (link.matches("mailto:[\\w.+-]+@[\\w.-]+\\.[A-Za-z]+")) {
            action = Intent.ACTION_SENDTO;
        } else if ("https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && uri.getHost() != null && uri.getHost().contains(".")
                && (uri.getPort() == -1 || uri.getPort() == 443)) {
            action = Intent.ACTION_VIEW;
        } else return false;
        // startActivity goes to the default handler. If no app is found or permission is refused,
        // the user sees a toast instead of a crash.
        try {
            startActivity(new Intent(action, uri));
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(this, R.string.no_contact_app, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private static boolean isWorkspaceOrigin(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && ORIGIN.getHost().equalsIgnoreCase(uri.getHost())
                && ORIGIN.getPort() == uri.getPort() && uri.getUserInfo() == null;
    }

    private void addErrorPanel(FrameLayout root) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        // 24dp in pixels: at density 2.75 this is round(66.0) = 66, and the message gets half of
        // it, 33, above and below.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        panel.addView(title);
        errorMessage = new TextView(this);
        errorMessage.setTextSize(16);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, pad / 2, 0, pad / 2);
        // As a polite live region, the message is read out by screen readers whenever showError
        // changes it.
        errorMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(errorMessage);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(c -> loadWorkspace());
        panel.addView(retry);
        root.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        panel.setVisibility(View.GONE);
        errorPanel = panel;
    }

    /**
     * Hides the WebView rather than clearing it, so the history stays available for back
     * navigation.
     */
    private void showError(int message) {
        errorMessage.setText(message);
        workspace.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Loads lastPage rather than HOME, so Retry returns to the page that failed or was last
     * visited.
     */
    private void loadWorkspace() {
        errorPanel.setVisibility(View.GONE);
        workspace.setVisibility(View.VISIBLE);
        workspace.loadUrl(lastPage);
    }

    /**
     * Back walks the WebView history and also dismisses the error panel. With no history left, it
     * closes the activity.
     */
    private void goBack() {
        if (workspace.canGoBack()) {
            errorPanel.setVisibility(View.GONE);
            workspace.setVisibility(View.VISIBLE);
            workspace.goBack();
        } else finish();
    }

    @Override
    protected void onStop() {
        // Flushes on the main thread so cookies reach storage before the backgrounded process can
        // be killed.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ((FrameLayout) workspace.getParent()).removeView(workspace);
        // The WebView is removed from its parent before it is destroyed.
        workspace.destroy();
        // shutdown lets an already queued flush finish but accepts no new tasks.
        cookieWrites.shutdown();
        super.onDestroy();
    }
}
