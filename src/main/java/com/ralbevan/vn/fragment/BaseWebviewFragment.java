/*
 * Shows one web page in a WebView and swaps between the page, a progress bar and a tap-to-retry
 * "no network" text. loadContent checks connectivity, stores the URL and calls loadWebPage.
 * loadWebPage installs page callbacks, enables JavaScript and loads the URL with headers
 * describing the app, the device and the logged-in user. onCreateView must run first, because
 * bindViews sets every view field that loadContent uses. The static instance field holds the most
 * recently created fragment.
 */
package com.ralbevan.vn.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.PageLoadListener;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.widget.CustomWebViewClient;

import java.util.HashMap;
import java.util.Map;

public class BaseWebviewFragment extends Fragment {
  private static BaseWebviewFragment instance;

  private WebView webView;
  private TextView notConnectedText;
  private ProgressBar progressBar;
  private View rootView;
  /**
   * The URL is stored only by a loadContent call made while online; until then it stays empty, and
   * a retry tap passes the empty value and loads nothing.
   */
  private String url = "";

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    instance = this;
    rootView = inflater.inflate(R.layout.fragment_base_webview, container, false);
    bindViews();
    return rootView;
  }

  public void loadContent(String contentUrl) {
    // The network check runs before the URL is stored, so an offline call keeps the previous URL.
    if (!AppController.getInstance().isNetworkAvailable()) {
      notConnectedText.setText(R.string.txt_unavailable_network);
      notConnectedText.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      webView.setVisibility(View.GONE);
    } else {
      this.url = contentUrl;
      if (this.url != null && !this.url.trim().isEmpty()) {
        loadWebPage();
      }
    }
  }

  private void bindViews() {
    webView = (WebView) rootView.findViewById(R.id.web_content);
    notConnectedText = (TextView) rootView.findViewById(R.id.text_not_connect);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    notConnectedText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A retry runs the network check again with the last stored URL.
        loadContent(url);
      }
    });
  }

  @SuppressLint("SetJavaScriptEnabled") private void loadWebPage() {
    // The progress bar is hidden here and shown by onPageStarted once loading actually begins.
    progressBar.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    notConnectedText.setVisibility(View.GONE);

    webView.setWebViewClient(
        new CustomWebViewClient(getActivity(), new PageLoadListener() {
          @Override public void onPageStarted() {
            progressBar.setVisibility(View.VISIBLE);
          }

          @Override public void onPageFinished() {
            progressBar.setVisibility(View.GONE);
            // After a failed load the error text stays, so tapping it retries.
            if (notConnectedText.getVisibility() != View.VISIBLE) {
              webView.setVisibility(View.VISIBLE);
              notConnectedText.setVisibility(View.GONE);
            }
          }

          @Override public void onPageFailed() {
            notConnectedText.setText(R.string.txt_unavailable_network);
            notConnectedText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
          }
        }));
    WebSettings webSettings = webView.getSettings();
    webSettings.setBuiltInZoomControls(false);
    webSettings.setJavaScriptEnabled(true);

    int appVersion = AppController.getInstance().getAppVersionCode(getActivity());
    String deviceName = AppController.getInstance().getDeviceModel();
    Map<String, String> extraHeaders = new HashMap<>();
    // Concatenating with "" sends a null serial number, or any other null value below, as the text
    // "null".
    extraHeaders.put("Serial-Number", "" + AppController.getInstance().getSerialNumber(getActivity()));

    User user = AppController.getInstance().getLoggedInUser();
    if (user == null) {
      // With no logged-in user only an empty user_email header is sent; the user_id and VIP
      // headers are left out.
      extraHeaders.put("user_email", "");
    } else {
      extraHeaders.put("user_id", "" + user.getId());
      extraHeaders.put("user_email", "" + user.getEmail());
      extraHeaders.put("user_is_vip_user", "" + user.isVip());
    }

    extraHeaders.put("Package-Name", getActivity().getPackageName());
    extraHeaders.put("Version-Code", "" + appVersion);
    extraHeaders.put("Device-Name", "" + deviceName);
    extraHeaders.put("Device-Id", "" + AppController.getInstance().getAndroidId());
    webView.loadUrl(url, extraHeaders);
    webView.requestFocus(View.FOCUS_DOWN);
  }
}
