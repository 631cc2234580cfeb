/*
 * Drives TopupActivity's three pager tabs (card, SMS and info) against the stub server. Choices
 * load into spinners, a card recharge is answered in a dialog, the SMS tab hands off to the
 * messaging app, and the info page's WebView client decides when to show the retry text. A paid
 * card must leave RESULT_OK on the activity, and an unpaid one RESULT_CANCELED.
 */
package com.ralbevan.vn.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.TopupActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.fragment.TopupCardFragment;
import com.ralbevan.vn.fragment.TopupInfoFragment;
import com.ralbevan.vn.fragment.TopupSmsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TopupTest extends AccountTestBase {

    /**
     * Logs in before the activity is built, so the tabs load for a logged-in user.
     */
    private TopupActivity open() throws Exception {
        logIn();
        return Robolectric.buildActivity(TopupActivity.class).setup().get();
    }

    private static View page(TopupActivity activity, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type, or null. Only the current
        // tab and its neighbour are attached, so a later tab needs setCurrentItem first.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** Waits until the spinner holds the given number of choices, then picks one. */
    private static void pick(final Spinner spinner, final int count, int position) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // The choices come from the server after the page opens, so the expected count is
                // the sign they have arrived. A count that never matches ends in waitFor's
                // timeout.
                return spinner.getAdapter() != null && spinner.getAdapter().getCount() == count;
            }
        });
        spinner.setSelection(position);
        // Idling lets the selection listener run, so the label and the fields it controls are
        // updated before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void rechargeCard(TopupActivity activity, String message) throws Exception {
        View card = page(activity, TopupCardFragment.class);
        // There are four telco choices, and index 1 is the first real carrier; index 0 leaves the
        // label at its prompt, as telcosLoad shows.
        pick((Spinner) card.findViewById(R.id.spinnerSelectTelco), 4, 1);
        ((EditText) card.findViewById(R.id.editCardNumber)).setText("123456789012");
        ((EditText) card.findViewById(R.id.editCardSeri)).setText("987654321");
        card.findViewById(R.id.buttonRecharge).performClick();
        // The server's answer to the recharge appears as the message of a dialog.
        waitForMessage(message);
    }

    @Test
    public void telcosLoad() throws Exception {
        TopupActivity activity = open();
        View card = page(activity, TopupCardFragment.class);
        Spinner telcos = (Spinner) card.findViewById(R.id.spinnerSelectTelco);
        pick(telcos, 4, 0);
        assertEquals("Viettel", telcos.getAdapter().getItem(1));
        assertEquals("Chọn nhà mạng", text(card, R.id.textSelectTelco));
        // Even at index 0, the card fields are visible and the promotion line is filled.
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutCardInfo).getVisibility());
        assertEquals("Tặng thêm 10% khi nạp thẻ Viettel", text(card, R.id.textPromotion));
    }

    @Test
    public void cardRechargeIsRefusedAsUnpaid() throws Exception {
        TopupActivity activity = open();
        rechargeCard(activity, "Thẻ Viettel seri 987654321 chưa được thanh toán, giao dịch bị từ chối");
        // The refusal leaves the account non-VIP, and since no result was set, finishing gives
        // RESULT_CANCELED.
        assertFalse(AppController.getInstance().isVip());
        activity.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Only a test answers a card as paid. */
    private void answerCardsAsPaid() {
        // Overrides, for this test's server only, the route that card recharges reach, so it
        // answers code 1 with a success message and no data.
        server.route("09Gc1B3QhJHZ", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) throws Exception {
                return StubServer.Reply.result(1, "Nạp thẻ thành công", null);
            }
        });
    }

    @Test
    public void paidCardMakesTheTopupScreenAskForANewLogin() throws Exception {
        answerCardsAsPaid();
        TopupActivity activity = open();
        rechargeCard(activity, "Nạp thẻ thành công");
        shadowOf(Looper.getMainLooper()).idle();
        // After a paid recharge, the card number field is emptied.
        assertEquals("", text(page(activity, TopupCardFragment.class), R.id.editCardNumber));
        activity.finish();
        // A paid card leaves RESULT_OK as the screen's result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPaidCardAfterTheScreenCameBackStillAsksForANewLogin() throws Exception {
        answerCardsAsPaid();
        logIn();
        // Builds the activity directly so its controller can be kept and driven through a
        // lifecycle round.
        ActivityController<TopupActivity> controller = Robolectric.buildActivity(TopupActivity.class).setup();
        // the user looks up the card's number in another app and comes back
        controller.pause().stop().restart().start().resume();
        // After the pause, stop, restart, start and resume cycle, the recharge must still set
        // RESULT_OK.
        TopupActivity activity = controller.get();
        rechargeCard(activity, "Nạp thẻ thành công");
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void smsTabOpensTheSmsAppWithThePackagesNumberAndBody() throws Exception {
        TopupActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Tab 1 is the SMS page; its telco spinner has 3 choices, and once a telco is picked, its
        // package spinner has 2.
        View sms = page(activity, TopupSmsFragment.class);
        pick((Spinner) sms.findViewById(R.id.spinnerSelectTelco), 3, 1);
        assertEquals("Viettel", text(sms, R.id.textSelectTelco));
        pick((Spinner) sms.findViewById(R.id.spinnerSelectTelcoPackage), 2, 1);
        assertEquals("Gói 3 tháng - 40.000đ", text(sms, R.id.textSelectTelcoPackage));

        sms.findViewById(R.id.buttonRecharge).performClick();
        // getNextStartedActivity returns the intent the click launched. It must target the sms:
        // address of the chosen package and carry its message text in sms_body.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sms:8738", intent.getDataString());
        assertEquals("VNTV 101 T3", intent.getStringExtra("sms_body"));
    }

    @Test
    public void cardRechargeWithoutALoginAsksForOne() throws Exception {
        // There is no logIn here; loggedOut has already cleared the user.
        TopupActivity activity = Robolectric.buildActivity(TopupActivity.class).setup().get();
        // the SMS tab, loaded beside the card tab, asks first; its dialog must not hide the card's answer
        waitForMessage("Vui lòng đăng nhập để nạp tiền qua SMS");
        // waitForMessage reads only the latest dialog, so the card's message must be the one shown
        // after the SMS tab's.
        rechargeCard(activity, "Vui lòng đăng nhập để nạp thẻ");
    }

    /** A request of the info page: the page itself or one of its images. */
    private static WebResourceRequest request(final boolean mainFrame) {
        // The stub reports whether the request is for the main frame; its URL is the page itself
        // for the main frame and an image otherwise, and the other fields are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(mainFrame ? "http://127.0.0.1:18089/topup-info" : "http://127.0.0.1:18089/logo.png");
            }
            public boolean isForMainFrame() {
                return mainFrame;
            }
            public boolean isRedirect() {
                return false;
            }
            public boolean hasGesture() {
                return false;
            }
            public String getMethod() {
                return "GET";
            }
            public Map<String, String> getRequestHeaders() {
                return new HashMap<String, String>();
            }
        };
    }

    @Test
    public void infoPageShowsTheErrorOnlyWhenThePageItselfFails() throws Exception {
        TopupActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Tab 2 is only attached after the pager moves to it, so the page lookup comes after
        // setCurrentItem.
        View info = page(activity, TopupInfoFragment.class);
        WebView web = (WebView) info.findViewById(R.id.web_content);
        // The test calls the installed client's callbacks directly, in the order a WebView would.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // One fixed host-lookup error serves for both failures below.
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        };
        // as the WebView reports them: an image that fails, then the page that loads
        client.onPageStarted(web, "http://127.0.0.1:18089/topup-info", null);
        client.onReceivedError(web, request(false), offline);
        client.onPageFinished(web, "http://127.0.0.1:18089/topup-info");
        // A failed image leaves the page shown and the retry text hidden.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.text_not_connect).getVisibility());
        // the page itself fails: the retry text stays once loading ends
        client.onPageStarted(web, "http://127.0.0.1:18089/topup-info", null);
        client.onReceivedError(web, request(true), offline);
        client.onPageFinished(web, "http://127.0.0.1:18089/topup-info");
        // A failed main frame keeps the retry text shown and the WebView hidden, even after
        // onPageFinished.
        assertEquals(View.VISIBLE, info.findViewById(R.id.text_not_connect).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
    }
}
