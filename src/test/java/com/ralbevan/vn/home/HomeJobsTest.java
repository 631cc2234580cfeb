/*
 * Robolectric tests for the home screen, each starting from startHome and driving MainActivity
 * through its UI: channel search, the events and entertainment pages of the home pager, the drawer
 * entries, login, push-token registration, web content headers, and rebuilding the home view. Most
 * checks read what the activity asked to start, using the intent queue kept by Robolectric's
 * activity shadow, or the latest toast, popup or dialog. Counts and names in the assertions come
 * from the data the test server holds. The base class clears the logged-in user before each test,
 * so every test begins logged out unless it sets a user itself.
 */
package com.ralbevan.vn.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.GiftCodeActivity;
import com.ralbevan.vn.activity.LivePlayerActivity;
import com.ralbevan.vn.activity.MainActivity;
import com.ralbevan.vn.activity.RadioActivity;
import com.ralbevan.vn.activity.RecordVideoGallery;
import com.ralbevan.vn.activity.RemoteActivity;
import com.ralbevan.vn.activity.SettingActivity;
import com.ralbevan.vn.activity.TopupActivity;
import com.ralbevan.vn.activity.UserInfoActivity;
import com.ralbevan.vn.activity.UserLoginActivity;
import com.ralbevan.vn.activity.YoutubePlayerActivity;
import com.ralbevan.vn.activity.entertainment.FilmListActivity;
import com.ralbevan.vn.activity.entertainment.ReplayCategoryActivity;
import com.ralbevan.vn.activity.entertainment.TVShowCategoryActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.fragment.BaseWebviewFragment;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.model.ItemLive;
import com.ralbevan.vn.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeJobsTest extends HomeTestBase {

    /**
     * Takes the next intent off the shadow's queue, so each call moves on by one. It returns the
     * target class name when the intent has a component, and otherwise the action. The action is
     * how chooser intents are matched. With nothing left in the queue the intent is null and this
     * throws.
     */
    private static String opened(MainActivity main) {
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void searchFindsChannelsByNameOrShowsNotFound() throws Exception {
        final MainActivity main = startHome();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // Passing true submits the query. Matches show in a popup window, so the condition asks
        // the application shadow for its latest popup and whether it is showing.
        search.setQuery("vtv", true);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return popup != null && popup.isShowing();
            }
        });
        ListView found = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview_menu);
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("VTV3", ((Channel) found.getAdapter().getItem(1)).getName());

        // The popup is closed before the second query, which has no match and is expected to
        // answer with the txt_channel_not_found toast rather than a popup.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        search.setQuery("sctv", true);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return main.getString(R.string.txt_channel_not_found).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void eventsTabLoadsEventsThatOpenTheLivePlayerOrYoutube() throws Exception {
        MainActivity main = startHome();
        // The key event passed in is null. After this key press the test reads the events list
        // from the pager's second child view.
        main.onKeyUp(KeyEvent.KEYCODE_2, null);
        final ListView events = (ListView) ((ViewPager) main.findViewById(R.id.pager_home))
                .getChildAt(1).findViewById(R.id.listview_content);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // The adapter is set only once the events arrive, so the condition needs both a
                // non-null adapter and exactly two rows.
                return events.getAdapter() != null && events.getAdapter().getCount() == 2;
            }
        });
        // The first event opens the live player and carries an ItemLive under "live". The second
        // event opens the YouTube player.
        events.performItemClick(null, 0, 0);
        Intent live = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Việt Nam", ((ItemLive) live.getParcelableExtra("live")).getTeam1());
        events.performItemClick(null, 1, 1);
        assertEquals(YoutubePlayerActivity.class.getName(), opened(main));
    }

    @Test
    public void entertainmentTilesOpenTheirScreens() throws Exception {
        MainActivity main = startHome();
        main.onKeyUp(KeyEvent.KEYCODE_3, null);
        GridView tiles = (GridView) ((ViewPager) main.findViewById(R.id.pager_home))
                .getChildAt(2).findViewById(R.id.grid_content);
        // Targets are listed in tile order, and positions 2 to 4 all open the same category
        // screen.
        String[] screens = {ReplayCategoryActivity.class.getName(), FilmListActivity.class.getName(),
                TVShowCategoryActivity.class.getName(), TVShowCategoryActivity.class.getName(), TVShowCategoryActivity.class.getName()};
        Intent last = null;
        // Each pass takes one intent, so after the loop last holds the fifth tile's intent, and
        // the two extra checks below apply only to that tile.
        for (int i = 0; i < 5; i++) {
            tiles.performItemClick(null, i, i);
            last = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i], last.getComponent().getClassName());
        }
        assertTrue(last.getBooleanExtra("football_video_type", false));
        // The category extra is compared as an exact string.
        assertEquals("m92b0JWYsxmVpRWZvNUY0V2ZvJXe", last.getStringExtra("url_category"));
    }

    @Test
    public void drawerItemsOpenTheirScreensOrActions() throws Exception {
        MainActivity main = startHome();
        // No user is logged in here, so the gift code entry goes to the login screen with the
        // msg_require_login toast.
        main.findViewById(R.id.textGiftCode).performClick();
        assertEquals(UserLoginActivity.class.getName(), opened(main));
        assertEquals(main.getString(R.string.msg_require_login), ShadowToast.getTextOfLatestToast());

        // With a user set, each drawer entry below opens its own screen.
        AppController.getInstance().setLoggedInUser(new User(7, "An", "", "an@example.com", "x", "", false, null));
        // items and opens are parallel arrays of nine. The share and feedback entries both give
        // chooser intents, which opened matches by action.
        int[] items = {R.id.layout_user_info, R.id.textGiftCode, R.id.textRechargeCard, R.id.text_radio, R.id.textRemote,
                R.id.textRecordVideoGallery, R.id.text_setting, R.id.text_share, R.id.textSendFeedback};
        String[] opens = {UserInfoActivity.class.getName(), GiftCodeActivity.class.getName(), TopupActivity.class.getName(),
                RadioActivity.class.getName(), RemoteActivity.class.getName(), RecordVideoGallery.class.getName(),
                SettingActivity.class.getName(), Intent.ACTION_CHOOSER, Intent.ACTION_CHOOSER};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(opens[i], opened(main));
        }
        // The update entry answers with the msg_update_null toast, and the about entry shows a
        // dialog.
        main.findViewById(R.id.textview_update_vote).performClick();
        assertEquals(main.getString(R.string.msg_update_null), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.textview_about).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginFromTheDrawerShowsTheUserThere() throws Exception {
        MainActivity main = startHome();
        // While logged out, the user row starts the login screen, and the test builds that screen
        // from the very same intent.
        main.findViewById(R.id.layout_user_info).performClick();
        Intent loginIntent = Shadows.shadowOf(main).getNextStartedActivity();
        final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText("lan.nguyen@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("matkhau123");
        login.findViewById(R.id.buttonLogin).performClick();
        // The login screen finishing marks that it has handled the server's answer to the entered
        // email and password.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return login.isFinishing();
            }
        });
        // receiveResult hands RESULT_OK for loginIntent back to main, as the system would when
        // login returns. Main then shows the greeting and the logout image.
        Shadows.shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertEquals("Xin chào, Nguyễn Thị Lan", ((TextView) main.findViewById(R.id.text_user_info)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_logout).getVisibility());
    }

    @Test
    public void pushTokenIsRegisteredOnceAndNotAgain() throws Exception {
        // The key is absent after the first start and counts exactly one after the second.
        startHome();
        assertFalse(server.data().has("tokenRegistrations"));
        startHome();
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return server.data().optInt("tokenRegistrations") == 1;
            }
        });
        // After a third start, the fixed 300 ms pause gives any late request time to arrive before
        // the count is checked to still be 1.
        startHome();
        Thread.sleep(300);
        assertEquals(1, server.data().optInt("tokenRegistrations"));
    }

    @Test
    public void webContentLoadsWithTheUsersHeadersButNotThePassword() throws Exception {
        // The user is set before the fragment exists, so the headers it sends can carry that
        // user's email.
        AppController.getInstance().setLoggedInUser(new User(7, "An", "", "an@example.com", "x", "", false, null));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseWebviewFragment content = new BaseWebviewFragment();
        // commitNow makes the fragment's view exist before loadContent and getView are called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, content).commitNow();
        content.loadContent("http://127.0.0.1:18089/topup-info");
        WebView web = (WebView) content.getView().findViewById(R.id.web_content);
        // The WebView shadow records the headers given with the last loaded URL. The email must be
        // among them and no user_password key may be.
        Map<String, String> headers = Shadows.shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("an@example.com", headers.get("user_email"));
        assertFalse(headers.containsKey("user_password"));
    }

    @Test
    public void homeViewBuiltAgainKeepsItsThreePages() throws Exception {
        MainActivity main = startHome();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Detaching and then attaching the home fragment destroys its view and builds it again.
        // The pager must still report three pages after that.
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager_home)).getAdapter().getCount());
    }
}
