/*
 * Drives the login screen through its fields and button against the stub server. A right password
 * finishes with RESULT_OK, stores the user and keeps the email and password for the next screen. A
 * wrong one shows the server's message. Empty fields are refused before any request, and a reply
 * that is not the expected data shows the empty-data message. Each test builds a fresh activity
 * with submit, and any test whose result comes over the network waits for the screen to change
 * rather than assuming a fixed delay.
 */
package com.ralbevan.vn.account;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.ralbevan.vn.R;
import com.ralbevan.vn.activity.UserLoginActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UserLoginTest extends AccountTestBase {

    /**
     * Builds and sets up a new login activity, fills both fields and clicks login. The click's
     * result may come later, so callers either wait for it or read the dialog themselves.
     */
    private UserLoginActivity submit(String email, String password) {
        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresTheUserAndReturnsOk() throws Exception {
        final UserLoginActivity activity = submit(EMAIL, PASSWORD);
        // The login answer arrives asynchronously, so the test waits until the activity is
        // finishing before it reads the result code.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        User user = AppController.getInstance().getLoggedInUser();
        // The expected id, name and non-VIP flag match the first account in the server's data.
        assertEquals(101, user.getId());
        assertEquals("Nguyễn Thị Lan", user.getFullName());
        assertFalse(user.isVip());
        // The email is read back from the "prefs_login" file, the same file the info screen's
        // logout clears.
        assertEquals(EMAIL, activity.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("email", ""));

        // The next login screen starts with the saved login.
        UserLoginActivity next = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // A new login screen must fill the password field from what the successful login saved.
        assertEquals(PASSWORD, ((EditText) next.findViewById(R.id.editPassword)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        UserLoginActivity activity = submit(EMAIL, "sai-mat-khau");
        waitForMessage("Mật khẩu không đúng");
        assertFalse(activity.isFinishing());
        assertNull(AppController.getInstance().getLoggedInUser());
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() throws Exception {
        // A one-element array lets the anonymous Route set a flag the test can read, because a
        // captured local must be effectively final.
        final boolean[] requested = new boolean[1];
        // Replaces the login route with one that records any request and answers 500, so even a
        // request whose error the screen handled would still show up in the flag.
        server.route("=w2bnlmb", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) {
                requested[0] = true;
                return StubServer.Reply.status(500);
            }
        });
        UserLoginActivity activity = submit(EMAIL, "");
        assertEquals(activity.getString(R.string.enter_password_empty), dialogMessage());
        // An email of only spaces is expected to be refused as empty too.
        submit("  ", PASSWORD);
        assertEquals(activity.getString(R.string.enter_email_empty), dialogMessage());
        // Gives any request that slipped through time to reach the route before the flag is read.
        Thread.sleep(200);
        assertFalse(requested[0]);
    }

    @Test
    public void unreadableReplyShowsAnError() throws Exception {
        server.route("=w2bnlmb", new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) {
                // Answers with an HTML page instead of the expected data; the screen should show
                // the empty-data message and stay open.
                return StubServer.Reply.text("<html><body>Máy chủ đang bảo trì</body></html>");
            }
        });
        UserLoginActivity activity = submit(EMAIL, PASSWORD);
        waitForMessage(activity.getString(R.string.msg_data_empty));
        assertFalse(activity.isFinishing());
    }
}
