/*
 * Forwards a WebView's load callbacks to one PageLoadListener: page start, page finish, and a
 * failure only when the failing request is the top-level document. Each override calls the
 * superclass first and then the listener, which is never checked for null.
 */
package com.ralbevan.vn.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralbevan.vn.callback.PageLoadListener;

/**
 * Reports a page's loading to the listener: started (onStart), finished (onStop), failed
 * (onPageFailed).
 */
public class CustomWebViewClient extends WebViewClient {
    private PageLoadListener listener;

    public CustomWebViewClient(Activity activity, PageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageFinished();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors from images, scripts and other sub-resources are dropped here, so a missing image
        // does not mark the page as failed. onPageFinished still arrives after an error, so the
        // listener itself must keep the failure it was told of.
        if (request.isForMainFrame()) {
            listener.onPageFailed();
        }
    }
}
