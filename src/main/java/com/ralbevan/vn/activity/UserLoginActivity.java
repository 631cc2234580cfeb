/*
 * The fields are filled from the "email" entry in prefs_login and the password from AppHelper.
 * login checks both fields, hides the keyboard, shows the loading dialog and hands the work to
 * LoginService. The callback decides success by whether AppController now holds a logged-in user,
 * not by the response. Success shows the message as a toast and finishes with RESULT_OK. A refusal
 * shows the message in a dialog and keeps the screen open for another try.
 */
package com.ralbevan.vn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ServiceListener;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.LoginService;
import com.ralbevan.vn.util.AppHelper;

/**
 * Logs the user in with email and password. The fields start with the saved login; a successful
 * login (LoginService stores the user and the login) returns RESULT_OK, a refused one shows the
 * server's message.
 */
public class UserLoginActivity extends BaseActivity {
    private EditText emailInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        emailInput = (EditText) findViewById(R.id.editEmail);
        passwordInput = (EditText) findViewById(R.id.editPassword);
        // Defaults to an empty field when no email was saved.
        emailInput.setText(getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("email", ""));
        passwordInput.setText(AppHelper.getSavedPassword(this));

        Button loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the email is trimmed, so spaces inside or around the password are kept.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Empty fields are checked in order, email first. The first empty one gets a dialog, the
        // focus and the keyboard, and no request is sent.
        if (email.isEmpty()) {
            showInfoDialog(null, getString(R.string.enter_email_empty));
            requestViewFocus(emailInput);
            return;
        }
        if (password.isEmpty()) {
            showInfoDialog(null, getString(R.string.enter_password_empty));
            requestViewFocus(passwordInput);
            return;
        }
        // The keyboard is closed before the loading dialog appears over the form.
        hideKeyboard(passwordInput);
        showLoading();
        new LoginService(this, email, password, new ServiceListener() {
            @Override
            public void onServiceStarted() {
            }

            @Override
            public void onServiceResult(ApiResponse response, String message) {
                // The loading dialog is hidden for both outcomes, before the result is shown.
                hideLoading();
                // Success is judged by the stored user, so a response without a saved user counts
                // as a refusal whatever it says.
                if (AppController.getInstance().getLoggedInUser() != null) {
                    showToast(message);
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    showInfoDialog(null, message);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing by the up arrow sets no result, so the caller gets RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
