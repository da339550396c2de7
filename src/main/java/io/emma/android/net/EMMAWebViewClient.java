/*
 * Handles navigation and load errors for a WebView. A link that is a web address loads in the same
 * view. Any other link goes to EMMALinkController as a deep link, and then subclasses are told
 * through onDeepLinkOpened. Load, HTTP and SSL errors are only logged.
 */
package io.emma.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.emma.android.controllers.EMMALinkController;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

import java.io.Serializable;

public abstract class EMMAWebViewClient extends WebViewClient implements Serializable {

    /**
     * Kept so that a new EMMALinkController can be built for each deep link.
     */
    private Context context;

    public EMMAWebViewClient(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {}

    @Override
    public void onPageFinished(WebView view, String url) {}

    /**
     * Always returns true, so the WebView never loads the link on its own. Web addresses are
     * loaded explicitly through loadUrl, and any other link leaves the current page as it is.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (EMMAUrlUtils.isWebAddress(url)) {
            view.loadUrl(url);
        } else {
            (new EMMALinkController(this.context)).execute(url);
            this.onDeepLinkOpened();
        }

        return true;
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String errorString = "An error has occurred when trying to load the url: " + view.getUrl();
        // On API 23 and up, the error's own description replaces the generic message, so the URL
        // is not logged then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            errorString = error.getDescription().toString();
        }
        EMMALog.e(errorString);
    }

    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String errorString = "An HTTP error has occurred when trying to load the url: " + view.getUrl();
        // On API 21 and up, only the response's reason phrase is logged, not the URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            errorString = errorResponse.getReasonPhrase();
        }
        EMMALog.e(errorString);
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EMMALog.e(error.toString());
    }

    public abstract void onDeepLinkOpened();
}
