/*
 * Checks the account screen against the logged-in user. One test puts a VIP end date into the
 * server's first account, logs in and reads each profile text. The other presses logout and checks
 * that the activity ends with RESULT_OK, the app holds no user and the saved password is emptied.
 * Both rely on logIn and on the server data that AccountTestBase provides, so any change to that
 * data must be made before logIn runs.
 */
package com.ralbevan.vn.account;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.UserInfoActivity;
import com.ralbevan.vn.application.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserInfoTest extends AccountTestBase {

    /**
     * Reads a TextView's text as a plain String; the cast throws ClassCastException if the id
     * names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLoggedInUser() throws Exception {
        // Only a test makes a user VIP: here through the server's data.
        LocalDate until = LocalDate.now().plusDays(30);
        // Written into the server's data before logIn, so the login that follows sees this account
        // as VIP.
        server.data().getJSONArray("accounts").getJSONObject(0).put("vip_until", until.toString());
        logIn();

        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("Họ tên: Nguyễn Thị Lan", text(activity, R.id.textFullName));
        assertEquals("Email: " + EMAIL, text(activity, R.id.textEmail));
        assertEquals("Số điện thoại: 0912345678", text(activity, R.id.textPhone));
        assertTrue(text(activity, R.id.textDeviceName).startsWith("Thiết bị: "));
        // The expected text pads day and month to two digits, so an end date on the 5th of March
        // reads "05/03/" followed by the year.
        assertEquals(String.format("Tài khoản VIP đến ngày %02d/%02d/%d", until.getDayOfMonth(), until.getMonthValue(),
                until.getYear()), text(activity, R.id.textVipStatus));
    }

    @Test
    public void logoutClearsTheUserAndTheSavedLogin() throws Exception {
        logIn();
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("Tài khoản thường", text(activity, R.id.textVipStatus));

        activity.findViewById(R.id.buttonLogout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(AppController.getInstance().getLoggedInUser());
        // The default "x" means this passes only if a "password" entry still exists and holds the
        // empty string, not if the key was removed.
        assertEquals("", activity.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("password", "x"));
    }
}
