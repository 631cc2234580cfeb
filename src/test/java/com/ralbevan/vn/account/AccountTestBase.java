/*
 * JUnit runs ServerTestBase's setup first, so the stub server is up before loggedOut clears the
 * user. logIn waits until LoginService reports back, and the dialog helpers read the message of
 * the most recent dialog through Robolectric's shadow.
 */
package com.ralbevan.vn.account;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralbevan.vn.ServerTestBase;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ServiceListener;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.LoginService;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts each test logged out, and logs in through LoginService as MainActivity's auto-login does.
 */
public abstract class AccountTestBase extends ServerTestBase {
    protected static final String EMAIL = "lan.nguyen@example.com";
    protected static final String PASSWORD = "matkhau123";

    @Before
    public void loggedOut() {
        AppController.getInstance().setLoggedInUser(null);
        // The stored login is cleared too, with a synchronous commit, so no login saved by an
        // earlier test is found.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_login", Context.MODE_PRIVATE).edit().clear().commit();
    }

    protected void logIn() throws Exception {
        final boolean[] done = new boolean[1];
        // Constructing LoginService is enough to start the request. onServiceResult sets the flag
        // on success and failure alike, so logIn only waits and does not check that the login
        // worked.
        new LoginService(RuntimeEnvironment.getApplication(), EMAIL, PASSWORD, new ServiceListener() {
            @Override
            public void onServiceStarted() {
            }

            @Override
            public void onServiceResult(ApiResponse response, String message) {
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return done[0];
            }
        });
    }

    /** The message of the dialog shown last, or null when none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Reads the standard message view of an AlertDialog; a dialog without that view would
        // throw here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the latest dialog shows the given message. */
    protected static void waitForMessage(final String message) throws Exception {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                // Calling equals on the expected text handles a null from dialogMessage, so the
                // wait just continues until the message shows or waitFor times out.
                return message.equals(dialogMessage());
            }
        });
    }
}
