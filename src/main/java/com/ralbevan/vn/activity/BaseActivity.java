/*
 * Gives every screen that extends it the same dialogs, toasts, keyboard, navigation, banner and
 * analytics helpers. Its only state is the two dialog fields. The loading dialog is built once and
 * then shown and hidden as often as needed. The message dialog is rebuilt on each call and kept
 * for getMessageDialog. The dialog helpers do nothing while the screen is finishing. loadBanners
 * finds its views by fixed ids, so it must run after setContentView.
 */
package com.ralbevan.vn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.startapp.android.publish.banner.Banner;

import java.util.Locale;

/**
 * The screens' common base: dialogs, toasts, loading, keyboard focus, opening screens, banners
 * and analytics events.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Built on the first showLoading and reused by every later call; hideLoading only dismisses
     * it, so one instance serves the whole screen.
     */
    private ProgressDialog loadingDialog;
    /**
     * Holds the dialog from the most recent showMessageDialog call, and each call replaces it.
     */
    private Dialog messageDialog;

    public void showLoading() {
        // setCancelable(false) keeps the back key from closing it, so only hideLoading can take it
        // away.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.txt_loading));
            loadingDialog.setCancelable(false);
        }
        // While the screen is finishing, the show step is skipped so no dialog opens on a closing
        // window; the dialog still gets built for later.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // With the isShowing check, calling this before any showLoading, or twice in a row, does
        // nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An information dialog with an OK button; the title may be null.
     */
    public void showInfoDialog(String title, String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        // The null listener lets the OK button simply close the dialog.
        builder.setMessage(message).setPositiveButton(R.string.txt_ok, null).show();
    }

    /**
     * A message with an OK button; when finishOnClose is set, closing it finishes the screen.
     */
    public void showMessageDialog(String message, final boolean finishOnClose) {
        if (isFinishing()) {
            return;
        }
        messageDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.notification)
                .setMessage(message)
                .setPositiveButton(R.string.txt_ok, null)
                .create();
        // The dismiss listener, not the button listener, runs finish, so the screen closes however
        // the dialog goes away: OK, back key or a touch outside.
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finishOnClose) {
                    finish();
                }
            }
        });
        messageDialog.show();
    }

    /**
     * Null until showMessageDialog has run once.
     */
    public Dialog getMessageDialog() {
        return messageDialog;
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the focus to the view and opens the keyboard for it.
     */
    public void requestViewFocus(View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view of the window works here, because only its window token is used.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sets the mode on the window of the activity passed in, which may differ from this one.
     */
    public void setSoftInputAdjustPan(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void openScreen(Class<?> screen) {
        openScreen(screen, null);
    }

    /**
     * With null extras the intent carries only the target class.
     */
    public void openScreen(Class<?> screen, Bundle extras) {
        Intent intent = new Intent(this, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void openScreenForResult(Class<?> screen, int requestCode) {
        openScreenForResult(screen, null, requestCode);
    }

    public void openScreenForResult(Class<?> screen, Bundle extras, int requestCode) {
        Intent intent = new Intent(this, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The result comes back to this screen's onActivityResult with the same requestCode.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Offers the text to the apps that can share it.
     */
    public void shareText(String text) {
        ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setText(text)
                .startChooser();
    }

    public void trackEvent(String category, String action) {
        AppController.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    /**
     * Shows the banners of the current layout, or hides them for a VIP user.
     */
    public void loadBanners() {
        // findViewById gives null when the layout lacks a banner; hideAds and refreshBanners check
        // each view, so layouts with one banner or none work too.
        AdView adView = (AdView) findViewById(R.id.adView);
        Banner banner = (Banner) findViewById(R.id.startAppBanner);
        if (AppController.getInstance().isVip()) {
            hideAds(adView, banner);
        } else {
            refreshBanners(adView, banner);
        }
    }

    public void hideAds(AdView adView, Banner banner) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Only makes the views visible again; nothing here requests new ads.
     */
    public void refreshBanners(AdView adView, Banner banner) {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public String formatTime(long millis) {
        // Integer division drops the partial second. For example, 3,725,000 ms is 3725 s and 1
        // hour, giving "1:02:05". 65,000 ms is 65 s, giving "01:05". Locale.ENGLISH keeps the
        // digits ASCII.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The player setting saved by SettingActivity: true plays in the device's own player.
     */
    public boolean useDevicePlayer() {
        // Gives false when the setting was never saved, so the app's own player is the default.
        return getSharedPreferences("prefs_setting", Context.MODE_PRIVATE).getBoolean("use_device_player", false);
    }
}
