/*
 * Builds the home screen: a tab bar over a pager with three pages (main channel, live,
 * entertainment), and a hidden WebView panel that can take the place of both. showWebPage hides
 * the tabs and pager, stores the URL and sends it through checkNetworkAndLoad, which either shows
 * a tappable no-network text or calls loadWebPage; showContent switches back to the tabs.
 * Selecting the live page makes LiveFragment load its data the first time, and banners are shown
 * through the host MainActivity. onCreateView must run first, since every other method uses the
 * views it looks up.
 */
package com.ralbevan.vn.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.PageLoadListener;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.viewpager.ChannelPagerAdapter;
import com.ralbevan.vn.viewpager.CustomViewPager;
import com.ralbevan.vn.widget.CustomWebViewClient;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends BaseFragment {

    private View rootView;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private AppBarLayout appBarLayout;
    /**
     * Pages handed to the pager adapter; their order (channel, live, entertainment) fixes the tab
     * indexes used by selectTab and by onPageSelected.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private LiveFragment liveFragment;
    private MainChannelFragment mainChannelFragment;
    private EntertainmentFragment entertainmentFragment;
    private RelativeLayout webviewLayout;
    private WebView webView;
    /**
     * Target of the web panel; it stays empty until showWebPage sets it, and checkNetworkAndLoad
     * loads nothing while it is null or blank.
     */
    private String url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // initViews must come first: initTab needs the viewPager and tabLayout it finds, and it
        // also calls showAds, which needs rootView.
        initViews();
        initTab();
        initWebView();
        return rootView;
    }

    @Override
    public void onResume() {
        restartAppIfDetached();
        super.onResume();
    }

    /**
     * Indexes follow the page order set in initTab (0 channel, 1 live, 2 entertainment); the null
     * check makes a call before onCreateView do nothing.
     */
    public void selectTab(int index) {
        if (viewPager != null)
            viewPager.setCurrentItem(index);
    }

    private void initViews() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.pager_home);
        webviewLayout = (RelativeLayout) rootView.findViewById(R.id.layoutBaseWebview);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.layoutAppBar);
        showAds();
    }

    /**
     * Asks the activity to hide the banners.
     */
    public void hideAds() {
        ((MainActivity) getActivity()).hideAds((AdView) rootView.findViewById(R.id.adView), (Banner) rootView.findViewById(R.id.startAppBanner));
    }

    /**
     * Hands this layout's AdView and Banner to the activity, so the host must be a MainActivity or
     * the cast throws.
     */
    public void showAds() {
        ((MainActivity) getActivity()).refreshBanners((AdView) rootView.findViewById(R.id.adView), (Banner) rootView.findViewById(R.id.startAppBanner));
    }

    /**
     * liveFragment is null only before initTab has run, so an early call does nothing.
     */
    public void refreshLiveTab() {
        if (liveFragment != null) {
            liveFragment.retryLoad();
        }
    }

    private void initTab() {
        mainChannelFragment = new MainChannelFragment();
        liveFragment = new LiveFragment();
        entertainmentFragment = new EntertainmentFragment();

        // A recreated view builds its pages again, so the pages of the earlier view go first.
        fragments.clear();
        fragments.add(mainChannelFragment);
        fragments.add(liveFragment);
        fragments.add(entertainmentFragment);

        // Titles go in the same order as the fragments, so title i belongs to page i.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.txt_channel));
        titles.add(getString(R.string.txt_event));
        titles.add(getString(R.string.txt_entertainment));

        final ChannelPagerAdapter adapter = new ChannelPagerAdapter(getActivity().getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);

        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) to getTabAt(2) below
        // only exist after this call.
        tabLayout.setupWithViewPager(viewPager);   //Connect TabLayout with ViewPager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// Swipe is only enabled on API 14+
            viewPager.setSwipeEnable(true);
        } else {
            viewPager.setSwipeEnable(false);
        }

        // Each tab inflates custom_tab but hands the inner TextView, with its text and left icon,
        // to the tab as its custom view.
        View customTabMain = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        TextView mainTab = (TextView) customTabMain.findViewById(R.id.textTab);
        mainTab.setText(getString(R.string.txt_channel));
        mainTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_channel, 0, 0, 0);
        tabLayout.getTabAt(0).setCustomView(mainTab);

        View customTabLive = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        TextView liveTab = (TextView) customTabLive.findViewById(R.id.textTab);
        liveTab.setText(getString(R.string.txt_event));
        liveTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_live, 0, 0, 0);
        tabLayout.getTabAt(1).setCustomView(liveTab);

        View customTabEntertainment = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        TextView entertainmentTab = (TextView) customTabEntertainment.findViewById(R.id.textTab);
        entertainmentTab.setText(getString(R.string.txt_entertainment));
        entertainmentTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_entertainment, 0, 0, 0);
        tabLayout.getTabAt(2).setCustomView(entertainmentTab);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((MainActivity) getActivity()).closeSearchView(true);
                // Position 1 is liveFragment; its loadIfNeeded fetches only on the first
                // selection, so returning to the tab reuses the list.
                if (position == 1) {
                    liveFragment.loadIfNeeded();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Shared by initWebView, checkNetworkAndLoad and the page listener in loadWebPage to switch
     * between the spinner, the error text and the WebView.
     */
    private ProgressBar progressBar;
    private TextView notConnectedText;

    private void initWebView() {
        webView = (WebView) rootView.findViewById(R.id.web_content);
        notConnectedText = (TextView) rootView.findViewById(R.id.text_not_connect);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Tapping the error text retries with the URL stored by the last showWebPage.
        notConnectedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNetworkAndLoad();
            }
        });
    }

    /**
     * With no network, only the error text is shown; with a network but a blank URL nothing
     * changes, so showWebPage("") leaves the panel as it was.
     */
    private void checkNetworkAndLoad() {
        if (!AppController.getInstance().isNetworkAvailable()) {
            notConnectedText.setText(R.string.txt_unavailable_network);
            notConnectedText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
        } else if (url != null && !url.trim().isEmpty()) {
            loadWebPage();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage() {
        // The spinner starts hidden and is shown by onPageStarted once the WebView actually begins
        // the page.
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        notConnectedText.setVisibility(View.GONE);

        webView.setWebViewClient(new CustomWebViewClient(getActivity(), new PageLoadListener() {
            @Override
            public void onPageStarted() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished() {
                progressBar.setVisibility(View.GONE);
                // After a failed load the error text stays, so tapping it retries.
                if (notConnectedText.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                    notConnectedText.setVisibility(View.GONE);
                }
            }

            // onPageFailed shows the same no-network view as checkNetworkAndLoad, so tapping the text
            // retries the load.
            @Override
            public void onPageFailed() {
                notConnectedText.setText(R.string.txt_unavailable_network);
                notConnectedText.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }));
        WebSettings webSettings = webView.getSettings();
        //Disable user to pinch to zoom in the WebView
        webSettings.setBuiltInZoomControls(false);
        //Enable scripts in your webview
        webSettings.setJavaScriptEnabled(true);
        int version = AppController.getInstance().getAppVersionCode(getActivity());
        String deviceName = AppController.getInstance().getDeviceModel();
        webView.getSettings().setDomStorageEnabled(true);
        // These headers go only with this loadUrl call. The "" + value joins turn a null into the
        // text "null", so a null device model is sent as Device-Name "null".
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Serial-Number", "" + AppController.getInstance().getSerialNumber(getActivity()));
        extraHeaders.put("Package-Name", "" + getActivity().getPackageName());
        extraHeaders.put("Version-Code", "" + version);
        extraHeaders.put("Device-Name", "" + deviceName);
        extraHeaders.put("Device-Id", AppController.getInstance().getAndroidId() + "");
        User user = AppController.getInstance().getLoggedInUser();
        // Without a logged-in user only an empty user_email is sent and user_id is left out; with
        // a user both are sent.
        if (user == null)
            extraHeaders.put("user_email", "");
        else {
            extraHeaders.put("user_id", user.getId() + "");
            extraHeaders.put("user_email", user.getEmail() + "");
        }

        webView.loadUrl(url, extraHeaders);

        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * The panels are switched before loading, so the web panel is visible even when
     * checkNetworkAndLoad finds no network.
     */
    public void showWebPage(String urlForLoad) {
        appBarLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        webviewLayout.setVisibility(View.VISIBLE);
        url = urlForLoad;
        checkNetworkAndLoad();
    }

    /**
     * Only acts when the pager is hidden; the WebView is hidden but keeps its page.
     */
    public void showContent() {
        if (viewPager.getVisibility() != View.VISIBLE) {
            appBarLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            webviewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Pager visibility stands for which panel is showing: true means the tabs, false means the web
     * panel.
     */
    public boolean isContentVisible() {
        return viewPager.getVisibility() == View.VISIBLE;
    }

}
