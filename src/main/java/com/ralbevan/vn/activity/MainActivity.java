/*
 * Runs the home screen: a home fragment sits inside a drawer layout whose left drawer holds
 * navigation and account items and whose right drawer holds a swipe-to-delete favourites list.
 * onCreate sets up the toolbar, drawers and views, then starts work in order: automatic login from
 * saved credentials, uninstall prompts, a receiver for live-refresh and re-login broadcasts, a
 * startup ad, channel loaders, configuration downloads, push-token setup and a remote product
 * config check. The favourites are one shared ArrayList that showChannels installs; addChannel,
 * removeChannel, the swipe callback and the clear-all dialog change it and then call
 * refreshFavouriteList to keep the empty view in step. Login state lives in AppController, and the
 * user banner and home-fragment ads are updated from autoLogin's callback and from results of
 * screens opened with request code 101. A static instance lets other code reach the live activity
 * between onCreate and finish.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ralbevan.vn.R;
import com.ralbevan.vn.adapter.UndoChannelAdapter;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ChannelSelectListener;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.callback.JsonResponseListener;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.callback.ServiceListener;
import com.ralbevan.vn.fcm.FcmTokenManager;
import com.ralbevan.vn.fragment.HomeFragment;
import com.ralbevan.vn.model.AccountSettings;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.DeviceProfile;
import com.ralbevan.vn.model.MainScreenAd;
import com.ralbevan.vn.model.SiteItem;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.FptPlay2Client;
import com.ralbevan.vn.service.FptPlayClient;
import com.ralbevan.vn.service.LoginService;
import com.ralbevan.vn.service.Tv101ChannelLoader;
import com.ralbevan.vn.service.Vhtv2ChannelLoader;
import com.ralbevan.vn.service.network.ChannelApi;
import com.ralbevan.vn.util.ApkUpdater;
import com.ralbevan.vn.util.AppHelper;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.ChannelPopupMenu;
import com.ralbevan.vn.util.ChannelSearchPopup;
import com.ralbevan.vn.util.DialogUtils;
import com.ralbevan.vn.util.FavoriteChannelStore;
import com.ralbevan.vn.util.HtmlUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.MarketLauncher;
import com.ralbevan.vn.util.ScreenMetrics;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only through an empty onClick; every view in this class gets its own
 * anonymous listener instead.
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements OnClickListener {

    /**
     * Set in onCreate and cleared in finish, so getInstance returns null before the first onCreate
     * and after finish.
     */
    private static MainActivity instance;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private RelativeLayout leftDrawerLayout, rightDrawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private HomeFragment homeFragment;
    private DynamicListView favouriteListView;
    private TextView emptyFavouriteView, clearAllText;
    private UndoChannelAdapter channelAdapter;
    /**
     * The adapter is built on this same list object in showChannels, so in-place changes show
     * after notifyDataSetChanged; swapping in a different list needs showChannels again.
     */
    private ArrayList<Channel> channels;
    private SearchView searchView;
    private ChannelSearchPopup searchResultDialog;
    /**
     * Created once in onCreate and reused for every search that finds no channels.
     */
    private Toast emptyToast;
    private TextView userInfoText;
    private ImageView logoutImage;
    /**
     * onPause unregisters and clears this field, and onResume registers a new receiver whenever it
     * is null.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Both ad dialogs are kept so the back key can dismiss whichever is showing before it handles
     * drawers or exit.
     */
    private Dialog adsDialog;
    private AlertDialog webAdsDialog;
    /**
     * loginInProgress stops autoLogin from starting a second login before the first result
     * arrives; configRetried allows one retry of the config download per activity instance.
     */
    private boolean loginInProgress = false, configRetried;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the init methods below look up views.
        setContentView(R.layout.activity_main);
        instance = this;
        emptyToast = Toast.makeText(this, R.string.txt_channel_not_found, Toast.LENGTH_LONG);
        // Saves the useDevicePlayer choice as the default-player preference, which the favourites
        // click handler later reads to choose the player screen.
        AppController.getInstance().getPreferences().setDefaultPlayer(useDevicePlayer());
        // initToolbarAndDrawer creates the toolbar and homeFragment that later listeners and login
        // callbacks use; initFavouriteViews finds the views that showChannels and
        // refreshFavouriteList need.
        initToolbarAndDrawer();
        initViews();
        initFavouriteViews();
        autoLogin();
        // Both prompts can run; each shows at most one dialog, for the first listed package found
        // installed, and either answer to the ads-app prompt closes this screen.
        promptUninstallOldVersion();
        promptUninstallAdsApp();
        refreshLiveAndRegisterReceiver();
        // A throwaway WebView is created only to read the platform's default user-agent string,
        // which is then saved in preferences.
        WebView wView = new WebView(this);
        String userAgent = wView.getSettings().getUserAgentString();
        AppController.getInstance().getPreferences().setUserAgent(userAgent);
        showAds();
        // These calls share one try block, so an exception from any of them skips every later call
        // in it; for example a throw from the first channel loader leaves configs, push token and
        // remote config unrequested.
        try {
            new Vhtv2ChannelLoader().loadChannels(this);
            loadConfigs();
            // The second loader runs only when its preference flag is on.
            if (AppController.getInstance().getPreferences().isEnableGetTV101())
                new Tv101ChannelLoader().loadChannels(this);
            registerPushToken();
            checkRemoteConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors while setting up the token manager are caught and logged here, so they don't reach
     * onCreate's try block and skip checkRemoteConfig.
     */
    private void registerPushToken() {
        try {
            FcmTokenManager tokenManager = new FcmTokenManager(this);
            tokenManager.initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Because onPause clears the receiver field, every resume after a pause registers it again
     * and, with auto-refresh on, refreshes the live tab.
     */
    @Override
    public void onResume() {
        if (refreshReceiver == null)
            refreshLiveAndRegisterReceiver();
        super.onResume();
    }

    /**
     * Unregisters and nulls the receiver so onResume knows to register it again; an
     * IllegalArgumentException from a receiver that is no longer registered is caught and logged.
     */
    @Override
    public void onPause() {
        if (refreshReceiver != null) {
            try {
                unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    private void refreshLiveAndRegisterReceiver() {
        // The live tab is refreshed only when the auto-refresh preference is on and the fragment
        // exists.
        if (AppController.getInstance().getPreferences().isAutoRefreshLive()) {
            if (homeFragment != null)
                homeFragment.refreshLiveTab();
        }
        // A receiver is created only when none is held, so repeated calls never register two.
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Action names are compared ignoring case; a relogin broadcast reruns
                    // autoLogin, which returns at once while a login is running.
                    if (intent.getAction().equalsIgnoreCase("refresh_live")) {
                        if (homeFragment != null)
                            homeFragment.refreshLiveTab();
                    } else if (intent.getAction().equalsIgnoreCase("broadcast_relogin")) {
                        autoLogin();
                    }
                }
            };
            // Only these two actions are delivered to the receiver.
            IntentFilter refreshFilter = new IntentFilter();
            refreshFilter.addAction("refresh_live");
            refreshFilter.addAction("broadcast_relogin");
            registerReceiver(refreshReceiver, refreshFilter);
        }
    }

    /**
     * Walks the uninstall list from AppController in order and prompts only for the first package
     * that is installed; a null list shows nothing.
     */
    private void promptUninstallOldVersion() {
        ArrayList<String> uninstallList = AppController.getInstance().getUninstallAppList();
        if (uninstallList != null) {
            for (int i = 0; i < uninstallList.size(); i++) {
                String packageName = uninstallList.get(i);
                boolean installed = isPackageInstalled(this, packageName);
                if (installed) {
                    Uri packageUri = Uri.parse("package:" + packageName);
                    showUninstallOldDialog(packageUri);
                    break;
                }
            }
        }

    }

    /**
     * DialogUtils takes the negative label before the positive one, so the update-later button
     * does nothing while OK opens the system uninstall screen for packageUri.
     */
    private void showUninstallOldDialog(final Uri packageUri) {
        DialogUtils.showAlertDialog(MainActivity.this,
                getString(R.string.notification),
                getString(R.string.update_later),
                getString(R.string.txt_ok),
                getString(R.string.msg_uninstall_old_version),
                false,
                true,
                new DialogButtonListener() {

                    @Override
                    public void onPositive() {
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        startActivity(uninstallIntent);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * Same scan as promptUninstallOldVersion but over the remove-ads list, again prompting only
     * for the first installed match.
     */
    private void promptUninstallAdsApp() {
        ArrayList<String> uninstallAdsList = AppController.getInstance().getRemoveAdsAppList();
        if (uninstallAdsList != null) {
            for (int i = 0; i < uninstallAdsList.size(); i++) {
                String packageName = uninstallAdsList.get(i);
                boolean installed = isPackageInstalled(this, packageName);
                if (installed) {
                    Uri packageUri = Uri.parse("package:" + packageName);
                    showUninstallAdsDialog(packageUri);
                    break;
                }
            }
        }

    }

    /**
     * Unlike the old-version prompt, both buttons call finish, so the home screen closes whether
     * the user uninstalls or postpones.
     */
    private void showUninstallAdsDialog(final Uri packageUri) {
        DialogUtils.showAlertDialog(MainActivity.this,
                getString(R.string.notification),
                getString(R.string.update_later),
                getString(R.string.txt_ok),
                getString(R.string.msg_uninstall_ads_app),
                false,
                false,
                new DialogButtonListener() {

                    @Override
                    public void onPositive() {
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                        startActivity(uninstallIntent);
                        finish();
                    }

                    @Override
                    public void onNegative() {
                        finish();
                    }
                });
    }

    /**
     * Uses getPackageInfo only as an existence test: a NameNotFoundException means not installed,
     * and any returned info means installed.
     */
    public boolean isPackageInstalled(Activity activity, String packageName) {
        PackageManager pm = activity.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Only RESULT_OK is handled; request code 101 comes from the login and user-info screens, and
     * 105 from the gift-code and top-up screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                // Re-reads the user from AppController: null resets the banner to the login prompt
                // and shows ads, otherwise the banner greets the user and ads follow the VIP flag.
                User userProfile = AppController.getInstance().getLoggedInUser();
                if (userProfile == null) {
                    userInfoText.setText(R.string.txt_login_reg);
                    logoutImage.setVisibility(View.GONE);
                    if (homeFragment != null)
                        homeFragment.showAds();
                } else {
                    String fullName = userProfile.getFullName();
                    // Falls back to the email when the full name is null or empty.
                    if (fullName == null || fullName.isEmpty())
                        fullName = userProfile.getEmail();
                    // Locale.ENGLISH fixes the formatting locale for the welcome template whatever
                    // the device language.
                    userInfoText.setText(String.format(Locale.ENGLISH, getString(R.string.txt_welcome_user), fullName));
                    logoutImage.setVisibility(View.VISIBLE);
                    // A fresh listener is set on each successful result and replaces any earlier
                    // one.
                    logoutImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmLogout();
                        }
                    });
                    if (homeFragment != null) {
                        if (userProfile.isVip())
                            homeFragment.hideAds();
                        else
                            homeFragment.showAds();
                    }
                }
            } else if (requestCode == 105) {
                // After a gift code or top-up, logging in again reloads the user data shown here;
                // autoLogin does nothing when auto-login is off or no credentials are saved.
                autoLogin();
            }
        }
    }

    /**
     * Finds every left-drawer item and gives each its own listener; most items also record an
     * event through trackEvent under the "Action Left Menu" category. Drawer width is set first
     * and the dynamic site entries are added last.
     */
    private void initViews() {
        updateLeftDrawerWidth();
        TextView textHome = (TextView) findViewById(R.id.textHome);
        userInfoText = (TextView) findViewById(R.id.text_user_info);
        RelativeLayout userInfoLayout = (RelativeLayout) findViewById(R.id.layout_user_info);
        logoutImage = (ImageView) findViewById(R.id.image_logout);
        TextView recordVideoGallery = (TextView) findViewById(R.id.textRecordVideoGallery);
        TextView textRemote = (TextView) findViewById(R.id.textRemote);
        TextView textRecharge = (TextView) findViewById(R.id.textRechargeCard);
        TextView textGiftcode = (TextView) findViewById(R.id.textGiftCode);
        TextView radioItem = (TextView) findViewById(R.id.text_radio);
        TextView displayTypeItem = (TextView) findViewById(R.id.text_display_type);
        TextView settingItem = (TextView) findViewById(R.id.text_setting);
        TextView shareText = (TextView) findViewById(R.id.text_share);
        TextView updateItem = (TextView) findViewById(R.id.textview_update_vote);
        TextView historyItem = (TextView) findViewById(R.id.textUpdateHistory);
        TextView aboutItem = (TextView) findViewById(R.id.textview_about);
        TextView sendFeedbackText = (TextView) findViewById(R.id.textSendFeedback);
        userInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user row opens login when nobody is logged in and the user-info screen
                // otherwise; both use 101 so onActivityResult refreshes the banner.
                if (AppController.getInstance().getLoggedInUser() == null) {
                    openScreenForResult(UserLoginActivity.class, 101);
                } else {
                    openScreenForResult(UserInfoActivity.class, 101);
                }
            }
        });
        textGiftcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gift code, and top-up below, need a login: without a user they show a notice and
                // open login with 101, otherwise the screen opens with 105 so a successful result
                // triggers a re-login.
                if (AppController.getInstance().getLoggedInUser() == null) {
                    showToast(R.string.msg_require_login);
                    openScreenForResult(UserLoginActivity.class, 101);
                } else {
                    openScreenForResult(GiftCodeActivity.class, 105);
                }
                trackEvent("Action Left Menu", getString(R.string.enter_giftcode));
            }
        });
        textRecharge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().getLoggedInUser() == null) {
                    showToast(R.string.msg_require_login);
                    openScreenForResult(UserLoginActivity.class, 101);
                } else {
                    openScreenForResult(TopupActivity.class, 105);
                }
                trackEvent("Action Left Menu", getString(R.string.recharge_card));
            }
        });
        aboutItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showAbout(MainActivity.this);
                trackEvent("Action Left Menu", getString(R.string.about));
            }
        });
        // Restores the home fragment's main content and the app title, undoing a site that a
        // drawer site entry opened inside the home screen.
        textHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawers();
                toolbar.setTitle(R.string.app_name_title);
                homeFragment.showContent();
            }
        });
        updateItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both codes start at 0 so a failed lookup reports no update: if getAppVersionCode
                // throws, 0 >= 0 holds; if only the server code throws, the installed code >= 0
                // holds.
                int currentCode = 0, serverCode = 0;
                AppUpdate update = AppController.getInstance().getAppUpdate();
                if (update == null) {
                    showToast(R.string.msg_update_null);
                    return;
                }
                try {
                    currentCode = AppController.getInstance().getAppVersionCode(MainActivity.this);
                    serverCode = update.getVersionCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An update is offered only when the server code is strictly higher, for example
                // installed 12 and server 13; equal codes report none.
                if (currentCode >= serverCode) {
                    showToast(R.string.msg_update_null);
                } else {
                    String updateUrl = update.getDownloadUrl();
                    if (updateUrl == null || updateUrl.isEmpty()) {
                        showToast(R.string.msg_update_null);
                    } else {
                        // The update's in-app-download flag picks between downloading the APK here
                        // and handing the URL to the store launcher.
                        if (update.isInAppDownload()) {
                            ApkUpdater apkUpdater = new ApkUpdater(MainActivity.this);
                            apkUpdater.downloadUpdate(updateUrl);
                        } else {
                            MarketLauncher.openStoreLink(MainActivity.this, updateUrl);
                        }
                    }
                }
            }
        });
        historyItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateHistory();
                trackEvent("Action Left Menu", getString(R.string.update_history));
            }
        });
        radioItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(RadioActivity.class);
                trackEvent("Action Left Menu", getString(R.string.txt_radio));
            }
        });
        textRemote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(RemoteActivity.class);
                trackEvent("Action Left Menu", getString(R.string.ralbevan_remote));
            }
        });
        recordVideoGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(RecordVideoGallery.class);
                trackEvent("Action Left Menu", getString(R.string.record_video_gallery));
            }
        });
        displayTypeItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisplayTypeDialog();
            }
        });
        settingItem.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openScreen(SettingActivity.class);
                trackEvent("Action Left Menu", getString(R.string.txt_setting));
            }
        });
        shareText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the link stored in preferences.
                String link = AppController.getInstance().getPreferences().getLinkShare();
                shareText(link);
                trackEvent("Action Left Menu", getString(R.string.share));
            }
        });
        sendFeedbackText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building or launching the feedback chooser is caught and
                // reported with a generic error toast.
                try {
                    sendFeedback();
                    trackEvent("Action Left Menu", getString(R.string.send_feedback));
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.txt_msg_error_occurred);
                }
            }
        });
        populateSiteList();
    }

    /**
     * Sets the left drawer to four fifths of the screen width, or half on tablets; the product
     * comes first, so a 1080-pixel screen gives 1080*4/5 = 864, and a tablet of that width gets
     * 540.
     */
    private void updateLeftDrawerWidth() {
        // Looked up lazily because this runs from initViews before any other lookup of the view,
        // and again on configuration changes.
        if(leftDrawerLayout == null){
            leftDrawerLayout = (RelativeLayout) findViewById(R.id.layout_main_left);
        }
        DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) leftDrawerLayout.getLayoutParams();
        ScreenMetrics screenMetrics = new ScreenMetrics(MainActivity.this);
        int drawerWidth = screenMetrics.getWidth() * 4/5;
        boolean isXlarge = AppController.getInstance().isTablet(this);
        drawerParams.width = isXlarge ? screenMetrics.getWidth() / 2 : drawerWidth;
        leftDrawerLayout.setLayoutParams(drawerParams);
    }

    /**
     * Same sizing rule as the left drawer, applied to the favourites drawer, caching
     * rightDrawerLayout on first use.
     */
    private void updateRightDrawerWidth(){
        if (rightDrawerLayout == null)
            rightDrawerLayout = (RelativeLayout) findViewById(R.id.layout_main_right);
        ScreenMetrics screenMetrics = new ScreenMetrics(MainActivity.this);
        DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) rightDrawerLayout.getLayoutParams();
        int drawerWidth = screenMetrics.getWidth() * 4 / 5;
        boolean isXlarge = AppController.getInstance().isTablet(this);
        drawerParams.width = isXlarge ? screenMetrics.getWidth() / 2 : drawerWidth;
        rightDrawerLayout.setLayoutParams(drawerParams);
    }

    /**
     * Builds an email whose body begins with two blank lines for the user's own text, followed by
     * a block describing the device and app version.
     */
    private void sendFeedback() {
        String serialNumber = AppController.getInstance().getSerialNumber(MainActivity.this);
        // Stays 1 if the package lookup fails, so the report always carries some version code.
        int versionCode = 1;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\n\n");
        builder.append("------------------------------\n");
        builder.append("Device Name: ").append(AppController.getInstance().getDeviceModel()).append("\n");
        builder.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        builder.append("Serial Number: ").append(serialNumber).append("\n");
        builder.append("Version Name: ").append(getString(R.string.version_name_feedback)).append("\n");
        builder.append("Sdk version: ").append(Build.VERSION.SDK_INT).append("\n");
        builder.append("Version Code: ").append(versionCode).append("\n");
        builder.append("------------------------------");

        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intentBuilder.setType("message/rfc822");
        // The recipient address comes from preferences.
        String feedbackEmail = AppController.getInstance().getPreferences().getMailFeedback();
        intentBuilder.addEmailTo(feedbackEmail);
        intentBuilder.setSubject("Góp ý cho ứng dụng: " + getString(R.string.app_name));
        intentBuilder.setChooserTitle("Chọn ứng dụng để gửi:");
        intentBuilder.setText(builder.toString());
        intentBuilder.startChooser();
    }

    /**
     * Builds one row per site from AppController's banner list; a null or empty list leaves the
     * layout untouched, and sites without a title are skipped.
     */
    private void populateSiteList() {
        LinearLayout siteLayout = (LinearLayout) findViewById(R.id.layoutSiteList);
        ArrayList<SiteItem> sites = AppController.getInstance().getBanners();
        if (sites == null || sites.size() == 0)
            return;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < sites.size(); i++) {
            final SiteItem site = sites.get(i);
            if (site.getTitle() == null || site.getTitle().isEmpty())
                continue;
            // Inflates with attachToRoot false so the parent's layout params apply, then adds the
            // view explicitly.
            View siteItemView = inflater.inflate(R.layout.item_site_left_main, siteLayout, false);
            TextView siteTitleText = (TextView) siteItemView.findViewById(R.id.siteTitle);
            ImageView siteIconImage = (ImageView) siteItemView.findViewById(R.id.siteIcon);
            siteTitleText.setText(site.getTitle());
            ImageLoader.getInstance().displayImage(site.getIconUrl(), siteIconImage, AppController.getInstance().getImageOptions());
            siteLayout.addView(siteItemView);
            siteItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDrawers();
                    // Type 1 opens the site inside the home screen, others go to an external handler
                    if (site.getType() == 1) {
                        toolbar.setTitle(site.getTitle());
                        homeFragment.showWebPage(site.getUrl());
                    } else {
                        MarketLauncher.openStoreLink(MainActivity.this, site.getUrl());
                    }
                    trackEvent("Action Left Menu", site.getTitle());
                }
            });
        }
    }

    /**
     * Checks each side separately and closes only the drawers that are open.
     */
    private void closeDrawers() {
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        if (drawerLayout.isDrawerOpen(Gravity.END))
            drawerLayout.closeDrawer(Gravity.END);
    }

    private void initFavouriteViews() {
        updateRightDrawerWidth();
        favouriteListView = (DynamicListView) findViewById(R.id.listview_favourite_channel);
        emptyFavouriteView = (TextView) findViewById(R.id.textview_empty_favourite);
        rightDrawerLayout = (RelativeLayout) findViewById(R.id.layout_main_right);
        clearAllText = (TextView) findViewById(R.id.textClearAll);
        int sdkVersion = AppController.getInstance().getSdkVersion();
        // Fast scroll is turned off only on the three Honeycomb API levels 11 to 13 and on for
        // every other version.
        if (sdkVersion == Build.VERSION_CODES.HONEYCOMB
                || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR1
                || sdkVersion == Build.VERSION_CODES.HONEYCOMB_MR2) {
            favouriteListView.setFastScrollEnabled(false);
        } else {
            favouriteListView.setFastScrollEnabled(true);
        }
        clearAllText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearFavourites();
            }
        });
    }

    /**
     * Cancel does nothing; OK empties the in-memory list, the stored favourite ids and the visible
     * list.
     */
    private void confirmClearFavourites() {
        DialogUtils.showAlertDialog(MainActivity.this,
                getString(R.string.txt_confirm_delete),
                getString(R.string.txt_cancel),
                getString(R.string.txt_ok),
                getString(R.string.txt_confirm_msg_delete_radio_favorite),
                false,
                true,
                new DialogButtonListener() {

                    @Override
                    public void onPositive() {
                        // The list and adapter exist only after showChannels; the store below is
                        // cleared and the empty view shown either way.
                        if (channels != null && channelAdapter != null) {
                            channels.clear();
                            channelAdapter.notifyDataSetChanged();
                        }
                        new FavoriteChannelStore(MainActivity.this).clearChannelIds();
                        emptyFavouriteView.setVisibility(View.VISIBLE);
                        favouriteListView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * Adopts the caller's list as the shared favourites list, so later add, remove, swipe and
     * clear operations act on that object; null becomes a new empty list, and null or empty shows
     * the empty view.
     */
    public void showChannels(ArrayList<Channel> favouriteChannels) {
        channels = favouriteChannels;
        if (channels == null || channels.size() == 0) {
            channels = new ArrayList<>();
            emptyFavouriteView.setVisibility(View.VISIBLE);
            favouriteListView.setVisibility(View.GONE);
        } else {
            emptyFavouriteView.setVisibility(View.GONE);
            favouriteListView.setVisibility(View.VISIBLE);
        }
        // Adapters are layered: the channel adapter is wrapped by a swipe-undo adapter whose
        // dismiss callback updates storage, and that by a fade-in animation adapter bound to the
        // list view.
        channelAdapter = new UndoChannelAdapter(this, channels);
        SimpleSwipeUndoAdapter swipeUndoAdapter = new SimpleSwipeUndoAdapter(channelAdapter, this, new SwipeDismissCallback());
        AnimationAdapter animationAdapter = new AlphaInAnimationAdapter(swipeUndoAdapter);
        // The list view must be attached before the animator is read; rows then fade in after a
        // 300 ms initial delay.
        animationAdapter.setAbsListView(favouriteListView);
        assert animationAdapter.getViewAnimator() != null;
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);
        favouriteListView.setAdapter(animationAdapter);
        favouriteListView.enableSimpleSwipeUndo();
        favouriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSoftInputAdjustPan(MainActivity.this);
                // Guards against a position past the list end, a null channel or a blank link, the
                // last reported with a data-updating notice.
                if (channels == null || position >= channels.size())
                    return;
                Channel channel = channels.get(position);
                if (channel == null
                        || channel.getLink() == null
                        || channel.getLink().trim().length() == 0) {
                    Toast.makeText(MainActivity.this, getString(R.string.txt_updating_data), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The player screen receives the channel as a parcelable under "channel" with
                // category type 3; the default-player preference picks which player opens.
                Bundle bundle = new Bundle();
                bundle.putParcelable("channel", channel);
                bundle.putInt("category_type", 3);
                if (AppController.getInstance().getPreferences().isDefaultPlayer()) {
                    openScreen(PlayerDefaultActivity.class, bundle);
                } else {
                    openScreen(PlayerActivity.class, bundle);
                }
            }
        });
        // Selection reported by the adapter opens a ChannelPopupMenu anchored at the touched view.
        channelAdapter.setListener(new ChannelSelectListener() {
            @Override
            public void onChannelSelected(View view, Channel channel) {
                new ChannelPopupMenu(MainActivity.this, channel, view, true);
            }
        });
    }

    /**
     * Only syncs views with the current list: empty shows the empty view, non-empty notifies the
     * adapter; it never rebuilds adapters.
     */
    public void refreshFavouriteList() {
        if (channels == null || channels.size() == 0) {
            emptyFavouriteView.setVisibility(View.VISIBLE);
            favouriteListView.setVisibility(View.GONE);
        } else {
            emptyFavouriteView.setVisibility(View.GONE);
            favouriteListView.setVisibility(View.VISIBLE);
            if (channelAdapter != null)
                channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live shared list, creating an empty one if none exists; changes made through it
     * reach the drawer after refreshFavouriteList.
     */
    public ArrayList<Channel> getFavouriteChannels() {
        if (channels == null)
            channels = new ArrayList<>();
        return channels;
    }

    /**
     * Appends with no duplicate check, so adding the same channel twice lists it twice; before
     * showChannels has run there is no adapter, so only visibility changes.
     */
    public void addChannel(Channel selectedChannel) {
        if (channels == null)
            channels = new ArrayList<>();
        channels.add(selectedChannel);
        refreshFavouriteList();
    }

    /**
     * ArrayList.remove(Object) drops only the first element equal to the channel; with no list
     * nothing happens.
     */
    public void removeChannel(Channel selectedChannel) {
        if (channels != null) {
            channels.remove(selectedChannel);
            refreshFavouriteList();
        }
    }

    @SuppressLint("NewApi")
    private void initToolbarAndDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name_title);
        toolbar.setSubtitle(R.string.app_name_subtitle);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both drawer open and close invalidate the options menu so it is recreated for the new
        // drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name_title, R.string.app_name_title) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A new HomeFragment is created on every onCreate and replaces whatever is in
        // frame_container; commit is asynchronous, so the fragment may not be attached right after
        // this returns.
        homeFragment = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, homeFragment).commit();
    }

    /**
     * No view in this class registers the activity itself as its click listener, so there is
     * nothing to handle.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Runs only when no result popup is showing, so a submit while results are open is ignored; an
     * empty query shows a notice, while a query of only spaces passes and is searched as an empty
     * string after trim.
     */
    private void searchChannels(final View anchor, final String queryText) {
        if (searchResultDialog == null || !searchResultDialog.getPopupWindow().isShowing()) {
            if (queryText != null && !queryText.isEmpty()) {
                // The search runs off the UI thread; a result with at least one channel opens a
                // new ChannelSearchPopup at the anchor, otherwise the shared not-found toast
                // appears.
                ForegroundAsyncTask<Void, ArrayList<Channel>> task = new ForegroundAsyncTask<Void, ArrayList<Channel>>(true, this) {
                    @Override
                    protected ArrayList<Channel> runInBackground(Void... params) throws Exception {
                        return AppController.getInstance().searchChannels(queryText.trim());
                    }

                    @Override
                    protected void onResult(ArrayList<Channel> result) {
                        if (result != null && result.size() != 0) {
                            searchResultDialog = new ChannelSearchPopup(MainActivity.this,
                                    result);
                            searchResultDialog.showAt(anchor);
                        } else {
                            emptyToast.show();
                        }
                    }
                };
                // From API 11 plain execute runs tasks one at a time on a single thread, so the
                // thread-pool executor lets this search run beside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.txt_empty_search), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads display_type from the prefs_setting file with default 1; the positive choice stores 0,
     * the negative stores 1, and either then shows a hint dialog.
     */
    private void showDisplayTypeDialog() {
        final SharedPreferences prefs = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        int displayType = prefs.getInt("display_type", 1);
        new DialogUtils().showDisplayTypeDialog(this, true, displayType, new DialogButtonListener() {
            @Override
            public void onPositive() {
                editor.putInt("display_type", 0);
                editor.apply();
                showDisplayTypeHint();
            }

            @Override
            public void onNegative() {
                editor.putInt("display_type", 1);
                editor.apply();
                showDisplayTypeHint();
            }
        });
    }

    private void showDisplayTypeHint() {
        // Only an OK label is given, in the negative slot, with none for the positive, so the hint
        // dialog just closes.
        DialogUtils.showAlertDialog(MainActivity.this,
                getString(R.string.txt_display_channel_type),
                getString(R.string.txt_ok),
                null,
                getString(R.string.txt_show_category_msg),
                false,
                true,
                new DialogButtonListener() {

                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /**
     * Exit is the negative button and calls finish; the positive button opens the store page,
     * taken from the update info or built from this package name when that info is null.
     */
    private void showExitDialog() {
        Dialog dialog = DialogUtils.showAlertDialog(MainActivity.this,
                getString(R.string.txt_exit_confirm_title),
                getString(R.string.txt_exit),
                getString(R.string.txt_vote),
                getString(R.string.txt_exit_confirm_msg),
                false,
                true,
                new DialogButtonListener() {
                    @Override
                    public void onPositive() {
                        AppUpdate appUpdate = AppController.getInstance().getAppUpdate();
                        String storeUrl = appUpdate == null ? "market://details?id=" + getPackageName() : appUpdate.getStoreUrl();
                        MarketLauncher.openStoreLink(MainActivity.this, storeUrl);
                    }

                    @Override
                    public void onNegative() {
                        finish();
                    }
                });
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncing after creation makes the drawer indicator match whether a drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    /**
     * Drawer widths depend on screen width, so both are recomputed when the configuration changes,
     * such as a rotation this activity handles itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        updateLeftDrawerWidth();
        updateRightDrawerWidth();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItemCompat.collapseActionView(searchItem);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setBackgroundResource(R.color.transparent);
        searchView.setQueryHint(getString(R.string.txt_enter_channel_name_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Text changes are consumed without action; only submit starts a search, anchored to the
        // search view.
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                searchChannels(searchView, text);
                return true;
            }
        };
        searchView.setOnQueryTextListener(listener);
        return true;
    }

    /**
     * The logout label sits in the negative slot, so logout runs in onNegative while the positive
     * cancel button does nothing.
     */
    private void confirmLogout() {
        DialogUtils.showAlertDialog(MainActivity.this,
                getString(R.string.notification),
                getString(R.string.txt_logout),
                getString(R.string.txt_cancel),
                getString(R.string.txt_logout_msg),
                false,
                true,
                new DialogButtonListener() {

                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                        // After logout the banner goes back to the login prompt and ads are shown
                        // again.
                        AppHelper.logout(MainActivity.this);
                        userInfoText.setText(R.string.txt_login_reg);
                        logoutImage.setVisibility(View.GONE);
                        if (homeFragment != null)
                            homeFragment.showAds();
                    }
                });
    }

    /**
     * Returns early while a login runs or when AppController disables auto-login; otherwise it
     * needs both a saved email and a saved password in prefs_login, the password stored
     * base64-encoded and decoded before use.
     */
    private void autoLogin() {
        if (loginInProgress || !AppController.getInstance().isAutoLoginEnabled())
            return;
        SharedPreferences prefs = getSharedPreferences("prefs_login", Context.MODE_PRIVATE);
        String loginUsername = prefs.getString("email", "");
        if (!loginUsername.isEmpty()) {
            String encodedPassword = prefs.getString("password", "");
            if (!encodedPassword.isEmpty()) {
                // Set before the service starts and reset in its result callback whatever the
                // outcome, so a relogin broadcast in between is ignored.
                loginInProgress = true;
                String loginPassword = AppUtils.base64Decode(encodedPassword);
                new LoginService(this, loginUsername, loginPassword, new ServiceListener() {
                    @Override
                    public void onServiceStarted() {
                    }

                    @Override
                    public void onServiceResult(ApiResponse response, String error) {
                        loginInProgress = false;
                        // The user is read from AppController rather than the response, so the
                        // banner and ads follow whatever user the login service stored.
                        User user = AppController.getInstance().getLoggedInUser();
                        if (user == null){
                            if(homeFragment != null)
                                homeFragment.showAds();
                        } else {
                            String userFullName = user.getFullName();
                            if (userFullName == null
                                    || userFullName.isEmpty()) {
                                userFullName = user.getEmail();
                            }
                            userInfoText.setText(String.format(Locale.ENGLISH, getString(R.string.txt_welcome_user), userFullName));
                            logoutImage.setVisibility(View.VISIBLE);
                            logoutImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmLogout();
                                }
                            });
                            if(homeFragment != null){
                                if(user.isVip()){
                                    homeFragment.hideAds();
                                } else {
                                    homeFragment.showAds();
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * When no drawer is open the home case falls through into default, letting the drawer toggle
     * handle it; default sits mid-switch, yet Java still matches the later cases by id, so only
     * unmatched ids and that fall-through reach it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    return true;
                } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                    return true;
                }
            default:
                return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
            // The favourites button closes whichever drawer is open and otherwise opens the right
            // one.
            case R.id.action_favorite:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
                return true;
            case R.id.action_search:
                searchView.setIconified(false);
                return true;
            case R.id.action_update:
                if (homeFragment != null)
                    homeFragment.refreshLiveTab();
                return true;
        }
    }

    /**
     * Menu key toggles drawers. Back works through layers in order: image ad, web ad, open drawer,
     * expanded search, a page shown inside the home fragment, and only then the exit dialog. Keys
     * 1 to 3 select tabs 0 to 2 when the home content is visible and are consumed even when it is
     * not.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(Gravity.START)
                    || drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adsDialog != null && adsDialog.isShowing()) {
                adsDialog.dismiss();
            } else if (webAdsDialog != null && webAdsDialog.isShowing()) {
                webAdsDialog.dismiss();
            } else if (drawerLayout.isDrawerOpen(Gravity.START)
                    || drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawers();
            } else if (!closeSearchView(true)) {
                if ((homeFragment != null) && !homeFragment.isContentVisible()) {
                    closeDrawers();
                    toolbar.setTitle(R.string.app_name_title);
                    homeFragment.showContent();
                } else {
                    showExitDialog();
                }

            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            if (homeFragment != null && homeFragment.isContentVisible())
                homeFragment.selectTab(0);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            if (homeFragment != null && homeFragment.isContentVisible())
                homeFragment.selectTab(1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            if (homeFragment != null && homeFragment.isContentVisible())
                homeFragment.selectTab(2);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Clears the static reference and the session's logged-in user and cookie manager before
     * closing; every finish call in this class, including exit and the ads-app prompt, passes
     * through here.
     */
    @Override
    public void finish() {
        instance = null;
        AppController.getInstance().setLoggedInUser(null);
        AppController.getInstance().setCookieManager(null);
        super.finish();
    }

    /**
     * onPause has normally already unregistered the receiver and cleared the field; this acts only
     * if it is still set, logging an IllegalArgumentException if it was already unregistered.
     */
    @Override
    protected void onStop() {
        if (refreshReceiver != null) {
            try {
                unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    /**
     * Collapses an expanded search view, clearing its text first when asked, and reports whether
     * anything was closed; false when the view is missing or already collapsed.
     */
    public boolean closeSearchView(boolean clearValue) {
        if (searchView != null && !searchView.isIconified()) {
            if (clearValue)
                searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
            return true;
        }
        return false;
    }

    /**
     * Loads the bundled update_history.html asset into a WebView shown as the body of a cancelable
     * dialog with a bold coloured title.
     */
    private void showUpdateHistory() {
        WebView wv = new WebView(this);
        wv.loadUrl("file:///android_asset/update_history.html");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(HtmlUtils.fromHtml("<b><font color=\"#016ba5\">"
                + getString(R.string.update_history) + "</font></b>"));
        builder.setView(wv);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The ad comes from preferences; empty content, or a type other than 1 or 2, shows nothing.
     */
    private void showAds() {
        final MainScreenAd info = AppController.getInstance().getPreferences().getMainScreenAd();
        if (info != null) {
            String content = info.getContent();
            if (content == null || content.isEmpty())
                return;
            // Type 1 is an image ad, type 2 is an HTML ad
            if (info.getType() == 1) {
                showImageAd(info);
            } else if (info.getType() == 2) {
                showWebAd(info);
            }
        }
    }

    /**
     * The content field holds the image URL loaded by ImageLoader; the dialog has a transparent
     * background and no title, ignores outside touches but can be cancelled with back.
     */
    private void showImageAd(final MainScreenAd info) {
        adsDialog = new Dialog(MainActivity.this);
        adsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature must come before setContentView, so this order cannot be swapped.
        adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adsDialog.setCanceledOnTouchOutside(false);
        adsDialog.setCancelable(true);
        adsDialog.setContentView(R.layout.layout_ads_image);
        ImageView image = (ImageView) adsDialog.findViewById(R.id.image);
        ImageLoader.getInstance().displayImage(info.getContent(), image, AppController.getInstance().getImageOptions());
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap dismisses first, then opens the ad link when one is set; a failure to
                // start a viewer is caught and logged.
                adsDialog.dismiss();
                String url = info.getLink();
                if (url == null || url.isEmpty())
                    return;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        adsDialog.show();
    }

    /**
     * The content field is raw HTML, rendered with JavaScript on and a null base URL in a
     * cancelable dialog that is kept so the back key can dismiss it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebAd(MainScreenAd info) {
        String contents = info.getContent();
        WebView wv = new WebView(this);
        WebSettings webSettings = wv.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        wv.loadDataWithBaseURL(null, contents, "text/html", "utf-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(wv);
        builder.setCancelable(true);
        webAdsDialog = builder.create();
        webAdsDialog.show();
    }

    /**
     * Starts three independent loads with modes 0, 1 and 2, then the second client's login; every
     * callback here is empty, so this method ignores their outcomes.
     */
    private void loadConfigs() {
        FptPlayClient streamApi = new FptPlayClient(this);
        streamApi.load(0, "", new RequestCallback() {
            @Override
            public void onRequestResult(boolean success, String result) {

            }

            @Override
            public void onRequestFailed(Request request, IOException e) {

            }
        });
        // The mode-1 load runs only when a non-blank config URL is stored, and is retried once on
        // failure.
        final String url = AppController.getInstance().getPreferences().getConfigUrl();
        if (url != null && !url.trim().isEmpty()) {
            final FptPlayClient configApi = new FptPlayClient(this);
            configApi.load(1, url, new RequestCallback() {
                @Override
                public void onRequestResult(boolean success, String result) {

                }

                @Override
                public void onRequestFailed(Request request, IOException e) {
                    // Retry only once on failure
                    if (!configRetried) {
                        // Set before retrying so a second failure cannot start another attempt;
                        // the flag is never reset, so the retry happens at most once per activity
                        // instance.
                        configRetried = true;
                        configApi.load(1, url, new RequestCallback() {
                            @Override
                            public void onRequestResult(boolean success, String result) {

                            }

                            @Override
                            public void onRequestFailed(Request request, IOException e) {

                            }
                        });
                    }
                }
            });
        }
        String watchUrl = AppController.getInstance().getPreferences().getWatchUrl();
        FptPlayClient watchApi = new FptPlayClient(this);
        watchApi.load(2, watchUrl, new RequestCallback() {
            @Override
            public void onRequestResult(boolean success, String result) {

            }

            @Override
            public void onRequestFailed(Request request, IOException e) {

            }
        });
        loginFptPlay2();
    }

    /**
     * Skips the login when no account settings are stored or they are disabled.
     */
    private void loginFptPlay2() {
        AccountSettings accountSettings = AppController.getInstance().getPreferences().getFptPlay2Account();
        if (accountSettings == null || !accountSettings.isEnabled())
            return;
        FptPlay2Client fptPlay2Client = new FptPlay2Client(this);
        fptPlay2Client.login(new RequestCallback() {
            @Override
            public void onRequestResult(boolean success, String result) {

            }

            @Override
            public void onRequestFailed(Request request, IOException e) {

            }
        });
    }

    /**
     * On error, makes sure an API base URL is stored: a missing or blank one is replaced by
     * ChannelApi.API_BASE_URL, while an existing value is kept. On success the response is parsed
     * for product settings.
     */
    private void checkRemoteConfig() {
        new ChannelApi(this).requestAuth(new JsonResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DeviceProfile apiConfig = AppController.getInstance().getPreferences().getDeviceProfile();
                String remoteUrl = apiConfig.getApiUrl();
                if (remoteUrl == null || remoteUrl.trim().isEmpty()) {
                    apiConfig.setApiUrl(ChannelApi.API_BASE_URL);
                    AppController.getInstance().getPreferences().setDeviceProfile(apiConfig);
                }
            }

            @Override
            public void onJsonResponse(JSONObject response) {
                parseProductConfig(response);
            }
        });
    }

    /**
     * Reads the data array and applies only the first element that parses without a JSONException,
     * then returns; elements that throw are skipped. Remote values only fill empty stored fields,
     * so a stored product id or non-blank API URL is never overwritten.
     */
    private void parseProductConfig(JSONObject response) {
        if (response == null)
            return;
        JSONArray productArray = JsonDataParser.getArray(response, "data");
        if (productArray == null)
            return;
        for (int i = 0; i < productArray.length(); i++) {
            try {
                JSONObject jsonObject = productArray.getJSONObject(i);
                String remoteUrl = JsonDataParser.getString(jsonObject, "URL_API");
                String remoteProductId = JsonDataParser.getString(jsonObject, "PRODUCT_ID");
                DeviceProfile apiConfig = AppController.getInstance().getPreferences().getDeviceProfile();
                if (apiConfig.getProductId() == null || apiConfig.getProductId().isEmpty())
                    apiConfig.setProductId(remoteProductId);
                if (apiConfig.getApiUrl() == null || apiConfig.getApiUrl().trim().isEmpty()) {
                    if (remoteUrl != null && !remoteUrl.trim().isEmpty()) {
                        apiConfig.setApiUrl(remoteUrl);
                    }
                }
                // The profile is saved back even when nothing in it changed.
                AppController.getInstance().getPreferences().setDeviceProfile(apiConfig);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles swipe dismissals by removing each dismissed channel from the shared list and its id
     * from the favourites store.
     */
    private class SwipeDismissCallback implements OnDismissCallback {
        @Override
        public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
            FavoriteChannelStore store = new FavoriteChannelStore(MainActivity.this);
            ArrayList<Integer> channelIds = store.getChannelIds();
            // Positions arrive in descending order, so removing a later row never shifts the index
            // of one still to be handled; positions past the list end are ignored.
            for (int position : reverseSortedPositions) {
                if (position < channels.size()) {
                    Channel channel = channels.get(position);
                    if (channel != null) {
                        // Removal is by object and drops the first element equal to this channel.
                        channels.remove(channel);
                        // With no stored ids the method returns at once, before
                        // refreshFavouriteList runs.
                        if (channelIds == null)
                            return;
                        // removeChannelId is called for each stored id equal to the channel's id.
                        for (int i = 0; i < channelIds.size(); i++) {
                            if (channelIds.get(i).intValue() == channel.getId()) {
                                store.removeChannelId(channelIds.get(i).intValue());
                            }
                        }
                    }
                }
            }
            // Brings the empty view and adapter in line with the shortened list.
            refreshFavouriteList();
        }
    }
}
