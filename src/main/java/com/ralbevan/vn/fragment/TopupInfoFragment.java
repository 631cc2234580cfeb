/*
 * Shows the top-up page in a WebView, fetched from the URL kept in the app preferences with device
 * and user details sent as request headers. onCreateView inflates the layout and calls initViews,
 * which binds the views, makes the error text a retry button and starts the first load. loadPage
 * resets which view is visible, installs a WebViewClient that switches the progress bar, page and
 * error text as loading starts, fails or finishes, then configures settings and issues the
 * request. The three views' visibility is the shared state that the client callbacks coordinate.
 */
package com.ralbevan.vn.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.User;

import java.util.HashMap;
import java.util.Map;

public class TopupInfoFragment extends BaseFragment {

    private View rootView;
    private WebView webView;
    private TextView errorText;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment builds no view, so initViews never runs and the view
        // fields stay null.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_topup_info, container, false);

        initViews();

        return rootView;
    }

    private void initViews() {
        webView = (WebView) rootView.findViewById(R.id.web_content);
        errorText = (TextView) rootView.findViewById(R.id.text_not_connect);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // A tap on the error text re-runs the whole load, including installing a fresh client and
        // resetting visibility.
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        loadPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        // Hiding the error text first matters: onPageFinished only reveals the page when the error
        // text is not visible, so a retry would otherwise stay stuck on the error.
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // After a failed load the error text stays, so tapping it retries.
                if (errorText.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing shows the error; a failed image or script does not.
                if (request.isForMainFrame()) {
                    errorText.setText(R.string.txt_unavailable_network);
                    errorText.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        WebSettings settings = webView.getSettings();

        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        // Passing true also clears disk-cached files, so every load fetches the page again from
        // the network.
        webView.clearCache(true);

        int versionCode = AppController.getInstance().getAppVersionCode(getActivity());
        String deviceName = AppController.getInstance().getDeviceModel();

        webView.getSettings().setDomStorageEnabled(true);

        Map<String, String> headers = new HashMap<String, String>();
        // Appending "" turns each value into a string; a null value is sent as the text "null".
        headers.put("Serial-Number", AppController.getInstance().getSerialNumber(getActivity()) + "");
        headers.put("Package-Name", getActivity().getPackageName() + "");
        headers.put("Version-Code", versionCode + "");
        headers.put("Device-Name", deviceName + "");
        headers.put("Device-Id", AppController.getInstance().getAndroidId() + "");
        User user = AppController.getInstance().getLoggedInUser();
        // A visitor who is not logged in sends an empty user_email and no user_id header.
        if (user == null) {
            headers.put("user_email", "");
        } else {
            headers.put("user_id", user.getId() + "");
            headers.put("user_email", user.getEmail() + "");
        }

        webView.loadUrl(AppController.getInstance().getPreferences().getTopupUrl(), headers);

        // Focus is given to the web view so fields inside the loaded page can take keyboard input.
        webView.requestFocus(View.FOCUS_DOWN);
    }

}
