/*
 * Fills the account labels once from the user that AppController holds. The user is read without a
 * null check, so the screen must only be opened while someone is logged in. Logout is the only
 * action, and it is the only path that sets a result.
 */
package com.ralbevan.vn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.util.AppHelper;

/**
 * Shows the logged-in user's account: name, email, phone, device and VIP state. Logging out
 * clears the saved login and the user and returns RESULT_OK, so the caller shows the login item
 * again.
 */
public class UserInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Must not be null; each label below reads from it directly.
        User user = AppController.getInstance().getLoggedInUser();
        ((TextView) findViewById(R.id.textFullName)).setText(getString(R.string.txt_user_full_name, user.getFullName()));
        ((TextView) findViewById(R.id.textEmail)).setText(getString(R.string.txt_user_email, user.getEmail()));
        ((TextView) findViewById(R.id.textPhone)).setText(getString(R.string.txt_user_phone, user.getPhone()));
        ((TextView) findViewById(R.id.textDeviceName)).setText(getString(R.string.txt_user_device, user.getDeviceName()));
        TextView vipText = (TextView) findViewById(R.id.textVipStatus);
        // VIP users see their end date; everyone else sees the plain not-VIP text.
        if (user.isVip()) {
            vipText.setText(getString(R.string.txt_vip_until, user.getEndVipDate()));
        } else {
            vipText.setText(R.string.txt_not_vip);
        }

        Button logoutButton = (Button) findViewById(R.id.buttonLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login is cleared before setResult and finish, so the caller already sees the
                // logged-out state when it handles RESULT_OK.
                AppHelper.logout(UserInfoActivity.this);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes without setting a result, so the caller gets RESULT_CANCELED and
            // changes nothing.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
