package app.flutter.channels;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.fendatro.anixart.TelegramAuthActivity;

/**
 * Hands each navigation of the sign-in page to TelegramAuthActivity.handleRedirect, which keeps
 * it out of the WebView when it is a tg: link or the redirect back to the app.
 */
public final class AuthWebViewClient extends WebViewClient {
    private final TelegramAuthActivity activity;

    public AuthWebViewClient(int kind, TelegramAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return TelegramAuthActivity.handleRedirect(activity, request.getUrl());
    }
}
