/*
 * Shows a full-screen WebView login page and returns the URL it redirects to. onCreate reads
 * auth_url and redirect_host from the intent, optionally clears cookies, and loads the page with
 * AuthWebViewClient attached. Given a URI, handleRedirect opens tg links externally. When the host
 * equals redirect_host, it sets RESULT_OK with the full URL under "url" and finishes. Back presses
 * walk the WebView history before cancelling.
 */
package me.fendatro.anixart;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.flutter.channels.AuthWebViewClient;

import java.util.Objects;

public final class TelegramAuthActivity extends Activity {

    public WebView webView;

    public String redirectHost;

    // Returns true when the URI was handled here instead of being loaded in the WebView
    public static final boolean handleRedirect(TelegramAuthActivity activity, Uri uri) {
        if (uri == null) {
            return false;
        }
        // tg links are handed to whichever app handles them. If that fails, the error is ignored
        // and true is still returned.
        if (Objects.equals(uri.getScheme(), "tg")) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            }
            catch (Exception ignored) {}
            return true;
        }
        // Only the host is compared, so any path or query on the redirect host ends the login, and
        // the caller gets the whole URL with its query.
        if (Objects.equals(uri.getHost(), activity.redirectHost)) {
            activity.setResult(RESULT_OK, new Intent().putExtra("url", uri.toString()));
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public final void onBackPressed() {
        WebView view = this.webView;
        if (view != null && view.canGoBack()) {
            view.goBack();
        }
        else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String authUrl = getIntent().getStringExtra("auth_url");
        this.redirectHost = getIntent().getStringExtra("redirect_host");
        // Without either extra there is nothing to load or watch for, so the caller gets
        // RESULT_CANCELED at once.
        if (authUrl == null || this.redirectHost == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("clear_cookies", false)) {
            // Removes cookies for all of the app's WebViews, not just this one. flush writes the
            // removal to storage before the page loads.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient(0, this));
        this.webView = webView;
        FrameLayout layout = new FrameLayout(this);
        layout.setFitsSystemWindows(true);
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        webView.loadUrl(authUrl);
    }

    @Override
    public final void onDestroy() {
        WebView view = this.webView;
        if (view != null) {
            // destroy releases the WebView's resources when the screen goes away.
            view.destroy();
        }
        this.webView = null;
        super.onDestroy();
    }
}
