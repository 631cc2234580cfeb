/*
 * Runs the settings screen. It loads three stored booleans from the "prefs_setting" preferences
 * into checkboxes. It offers a single-choice player dialog that saves the choice and also hands it
 * to the app-wide preferences object. The adult-category checkbox is guarded by a password stored
 * under "password18". A click on that checkbox undoes its own toggle and then either asks for a
 * first password or checks the saved one, and only a success reaches toggleShowCategory, which
 * flips and stores the flag. The volume and notification checkboxes are written back only when
 * finish runs, which also closes any password dialog still showing.
 */
package com.ralbevan.vn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.callback.FormListener;
import com.ralbevan.vn.callback.TextFieldListener;
import com.ralbevan.vn.callback.TextPairListener;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.util.DialogUtils;
import com.ralbevan.vn.util.MarketLauncher;

import java.util.ArrayList;

/**
 * Settings screen built on BaseActivity; every preference it touches lives in the private
 * "prefs_setting" file.
 */
public class SettingActivity extends BaseActivity {

    private TextView playerSelectText;
    private CheckBox showCategoryCheckBox, volumeControlCheckBox, notificationCheckBox;
    /**
     * Built once in setupListeners; the initial radio selection is fixed from the stored player
     * choice at that moment.
     */
    private AlertDialog playerDialog;
    private TextView otherAppsText;
    /**
     * Kept as fields so each anonymous listener can dismiss the dialog it belongs to, and so
     * finish can close whichever is still open.
     */
    private Dialog setPasswordDialog, verifyPasswordDialog, changePasswordDialog;
    /**
     * Minimum length after trimming: "ab " trims to "ab", length 2, which is below 3 and is
     * rejected.
     */
    private int minPasswordLength = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initViews must run before
        // setupListeners, whose listeners use the checkbox fields.
        setContentView(R.layout.activity_setting);
        initViews();
        setupListeners();
    }

    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        playerSelectText = (TextView) this.findViewById(R.id.textSelectPlayer);
        showCategoryCheckBox = (CheckBox) findViewById(R.id.checkbox_show_category);
        volumeControlCheckBox = (CheckBox) findViewById(R.id.checkbox_show_control_volume_brightness);
        notificationCheckBox = (CheckBox) findViewById(R.id.checkbox_enable_notification);
        otherAppsText = (TextView) findViewById(R.id.textview_other_apps);

        // SplashActivity reads the same file and key "is_showed_category_18" at launch, so the
        // value shown here is the one the app started with.
        SharedPreferences settingPrefs = this.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        // Defaults when nothing is stored yet: adult category off, volume control and
        // notifications on.
        boolean showCategory = settingPrefs.getBoolean("is_showed_category_18", false);
        boolean enableShowVolume = settingPrefs.getBoolean("enable_show_volume", true);
        boolean enableNotification = settingPrefs.getBoolean("enable_notification", true);

        showCategoryCheckBox.setChecked(showCategory);
        volumeControlCheckBox.setChecked(enableShowVolume);
        notificationCheckBox.setChecked(enableNotification);
    }

    private void setupListeners() {

        final ArrayList<String> players = new ArrayList<>();
        players.add(getString(R.string.device_player));
        players.add(getString(R.string.ralbevan_player));
        boolean useDefaultPlayer = useDevicePlayer();
        // Index 0 is the device-player label added first above, so the preselected row matches the
        // current setting.
        final int selectIndex = useDefaultPlayer ? 0 : 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_player);
        builder.setSingleChoiceItems(players.toArray(new String[players.size()]), selectIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean useDevicePlayer;
                // Decides by comparing the tapped row's label with the device-player string, not
                // by the index alone.
                if (players.get(which).equals(getString(R.string.device_player))) {
                    useDevicePlayer = true;
                } else {
                    useDevicePlayer = false;
                }
                // Stored in preferences for later launches and mirrored to AppController's
                // preferences object for the running app.
                SharedPreferences settingPrefs = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settingPrefs.edit();
                editor.putBoolean("use_device_player", useDevicePlayer);
                editor.apply();

                AppController.getInstance().getPreferences().setDefaultPlayer(useDevicePlayer);

                // The dialog closes on the first tap; there is no separate confirm button.
                dialog.dismiss();
            }
        });

        playerDialog = builder.create();

        showCategoryCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo the automatic toggle; the change is applied only after the password check
                showCategoryCheckBox.setChecked(!showCategoryCheckBox.isChecked());
                // Never changes the checkbox itself; the state changes only through
                // toggleShowCategory after a successful password step.
                checkAdultPassword();
            }
        });

        otherAppsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpdate appProfile = AppController.getInstance().getAppUpdate();
                // With no update profile loaded, for example when the splash config gave none, a
                // fixed publisher search link is used instead of the store URL.
                String storeUrl = appProfile == null ? "market://search?q=pub:FLY PLAY" : appProfile.getStoreUrl();
                MarketLauncher.openStoreLink(SettingActivity.this, storeUrl);
            }
        });

        playerSelectText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against a click arriving before the dialog has been built.
                if (playerDialog != null) {
                    playerDialog.show();
                }
            }
        });
    }

    /**
     * Picks between first-time setup and verification based only on whether a password has ever
     * been saved.
     */
    private void checkAdultPassword() {
        SharedPreferences parentalPrefs = getSharedPreferences("prefs_setting", MODE_PRIVATE);
        // Null means no password was ever stored, which leads to the set-password dialog.
        final String savedPassword18 = parentalPrefs.getString("password18", null);
        if (savedPassword18 != null) {
            showVerifyPasswordDialog(savedPassword18);
        } else {
            // The returned dialog is stored before the callback can run, because the callback
            // dismisses it through this field.
            setPasswordDialog = DialogUtils.showEnterPasswordDialog(SettingActivity.this, true, true, new TextPairListener() {

                @Override
                public void onConfirm(EditText passwordInput, EditText confirmInput) {
                    String password = passwordInput.getText().toString();
                    String confirmPassword = confirmInput.getText().toString();
                    // Checks run in order: password length, confirm length, then match. The first
                    // failure focuses its field, shows a toast and leaves the dialog open.
                    if (password.trim().length() < minPasswordLength) {
                        requestViewFocus(passwordInput);
                        Toast.makeText(SettingActivity.this, getString(R.string.txt_min_password_error), Toast.LENGTH_LONG).show();
                    } else if (confirmPassword.trim().length() < minPasswordLength) {
                        requestViewFocus(confirmInput);
                        Toast.makeText(SettingActivity.this, getString(R.string.txt_min_password_error), Toast.LENGTH_LONG).show();
                    } else if (!password.trim().equalsIgnoreCase(confirmPassword.trim())) {
                        requestViewFocus(confirmInput);
                        Toast.makeText(SettingActivity.this, getString(R.string.txt_confirm_password_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SettingActivity.this, getString(R.string.txt_set_password_success), Toast.LENGTH_SHORT).show();
                        setPasswordDialog.dismiss();
                        SharedPreferences settingPrefs = SettingActivity.this.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settingPrefs.edit();
                        // Stored trimmed, so later comparisons against the trimmed input line up.
                        editor.putString("password18", password.trim());
                        editor.apply();
                        // Setting the first password also performs the toggle the user clicked
                        // for, with no second prompt.
                        toggleShowCategory();
                    }
                }

                @Override
                public void onCancel(EditText passwordInput, EditText confirmInput) {
                    setPasswordDialog.dismiss();
                }
            });
        }
    }

    /**
     * oldPassword is the value captured when the verify dialog opened, not a fresh read from
     * preferences.
     */
    private void showChangePasswordDialog(final String oldPassword) {
        changePasswordDialog = DialogUtils.showChangePasswordDialog(this, true, true, new FormListener() {

            @Override
            public void onCancel(EditText currentInput, EditText newInput, EditText confirmInput) {
                changePasswordDialog.dismiss();
                hideKeyboard(currentInput);
            }

            @Override
            public void onConfirm(EditText currentInput, EditText newInput, EditText confirmInput) {
                String currentPassword = currentInput.getText().toString();
                String newPassword = newInput.getText().toString();
                String confirmPassword = confirmInput.getText().toString();
                // The three length checks come first, so a short current password reports a length
                // error rather than a wrong-password error.
                if (currentPassword.trim().length() < minPasswordLength) {
                    requestViewFocus(currentInput);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_min_password_error), Toast.LENGTH_LONG).show();
                } else if (newPassword.trim().length() < minPasswordLength) {
                    requestViewFocus(newInput);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_min_password_error), Toast.LENGTH_LONG).show();
                } else if (confirmPassword.trim().length() < minPasswordLength) {
                    requestViewFocus(confirmInput);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_min_password_error), Toast.LENGTH_LONG).show();
                } else if (!currentPassword.trim().equalsIgnoreCase(oldPassword)) {
                    requestViewFocus(currentInput);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_current_password_error), Toast.LENGTH_LONG).show();
                } else if (!newPassword.trim().equalsIgnoreCase(confirmPassword.trim())) {
                    requestViewFocus(confirmInput);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_confirm_password_error), Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences settingPrefs = SettingActivity.this.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settingPrefs.edit();
                    // Saves the new password but does not toggle the category; the user has to
                    // click the checkbox again and verify with the new one.
                    editor.putString("password18", newPassword.trim());
                    editor.apply();
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_change_password_success), Toast.LENGTH_SHORT).show();
                    // The keyboard is hidden before dismissing, while the input view is still
                    // attached.
                    hideKeyboard(currentInput);
                    changePasswordDialog.dismiss();
                }
            }

        });
    }

    /**
     * The dialog offers both a confirm action and a switch to the change-password form.
     */
    private void showVerifyPasswordDialog(final String savedPassword18) {

        verifyPasswordDialog = DialogUtils.showLoginPasswordDialog(SettingActivity.this, true, true, new TextFieldListener() {

            @Override
            public void onConfirm(EditText input) {
                String enteredPassword = input.getText().toString();
                if (enteredPassword.trim().length() < minPasswordLength) {
                    requestViewFocus(input);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_min_password_error), Toast.LENGTH_LONG).show();
                } else if (!enteredPassword.trim().equalsIgnoreCase(savedPassword18)) {
                    requestViewFocus(input);
                    Toast.makeText(SettingActivity.this, getString(R.string.txt_confirm_password_error), Toast.LENGTH_LONG).show();
                } else {
                    verifyPasswordDialog.dismiss();
                    // Only a correct password reaches the toggle; failures keep the dialog open
                    // for another try.
                    toggleShowCategory();
                }

            }

            @Override
            public void onChangePassword(EditText input) {
                verifyPasswordDialog.dismiss();
                // The change form receives the password captured for this dialog, so its
                // current-password check uses that value.
                showChangePasswordDialog(savedPassword18);
            }
        });
    }

    /**
     * Shows an informational message with a single OK label; both callbacks are empty, so the
     * button only closes the dialog.
     */
    private void showCategoryHint() {
        DialogButtonListener listener = new DialogButtonListener() {

            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }
        };

        DialogUtils.showAlertDialog(this, this.getString(R.string.txt_show_category_title), this.getString(R.string.txt_ok), null,
                this.getString(R.string.txt_show_category_msg), false, true, listener);
    }

    private void toggleShowCategory() {
        SharedPreferences settingPrefs = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        // The click handler already reverted the checkbox, so it still shows the old state. For
        // example, when it is unchecked, showCategory becomes true and true is stored.
        boolean showCategory = !showCategoryCheckBox.isChecked();
        SharedPreferences.Editor editor = settingPrefs.edit();
        editor.putBoolean("is_showed_category_18", showCategory);
        // The checkbox is updated to match the stored value, so the screen and preferences agree.
        showCategoryCheckBox.setChecked(showCategory);
        editor.apply();
        // The hint appears after every successful toggle, whether the category was turned on or
        // off.
        showCategoryHint();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button goes through finish so the volume and notification values are
                // saved there.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back key also ends in finish by the platform default, so both exits save the checkboxes.
     */
    @Override
    public void finish() {
        super.finish();
        SharedPreferences settingPrefs = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingPrefs.edit();
        // These two checkboxes have no click listeners; their state is read only here, so changes
        // count only when the screen closes.
        editor.putBoolean("enable_show_volume", volumeControlCheckBox.isChecked());
        editor.putBoolean("enable_notification", notificationCheckBox.isChecked());
        editor.apply();

        // Closes any password dialog still showing; a dialog left open when the activity is
        // destroyed would leak its window.
        if (setPasswordDialog != null && setPasswordDialog.isShowing()) {
            setPasswordDialog.dismiss();
        }
        if (verifyPasswordDialog != null && verifyPasswordDialog.isShowing()) {
            verifyPasswordDialog.dismiss();
        }

        if (changePasswordDialog != null && changePasswordDialog.isShowing()) {
            changePasswordDialog.dismiss();
        }

    }

}
