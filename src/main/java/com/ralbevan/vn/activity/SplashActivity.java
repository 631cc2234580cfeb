/*
 * Runs at app launch. It checks the app through AppUtils and runs three device checks, then
 * verifies the network, loads the stored adult-category flag into AppController and posts the
 * package name to a config endpoint on a background task. A reply with HTTP-layer code 100 and
 * JSON code 1 is parsed into an AppUpdate. checkAppUpdate then either opens MainActivity directly
 * or shows an update dialog whose buttons choose between downloading, opening a store link,
 * continuing or exiting. openMainScreen passes the config JSON to JsonDataParser before starting
 * MainActivity. Error paths show dialogs where retry re-runs the network check and exit calls
 * finish, which cancels the task and ends the process.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.AppUpdate;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.ApkUpdater;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.DialogUtils;
import com.ralbevan.vn.util.HtmlUtils;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.MarketLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SplashActivity extends AppCompatActivity {
    /**
     * Kept so finish can cancel a request still in flight.
     */
    private ForegroundAsyncTask<Void, ApiResponse> configTask;
    /**
     * Assigned on the background thread inside the task; finish disconnects it only if that has
     * already happened.
     */
    private HttpClient apiClient;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Relaxes the main-thread StrictMode policy to permit everything; any failure doing so is
        // only logged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A failed app check calls finish with no message, and finish ends the process.
        if (!AppUtils.isOfficialApp(this)) {
            finish();
        } else {
            // Each of the three device checks shows the same not-supported dialog, which can only
            // close the app.
            if (AppUtils.isEmulator()) {
                showMessageDialog(getString(R.string.msg_device_not_support));
            } else if (hasBstSharedFolder()) {
                showMessageDialog(getString(R.string.msg_device_not_support));
            } else if (hasBigNoxGameFolder()) {
                showMessageDialog(getString(R.string.msg_device_not_support));
            } else {
                // This branch is reached only when both folder checks returned false, so both
                // stored values here are false.
                AppController.getInstance().getPreferences().setBstFolder(hasBstSharedFolder());
                AppController.getInstance().getPreferences().setBigNoxFolder(hasBigNoxGameFolder());
                checkNetworkAndProceed();
            }
        }
    }

    /**
     * Only a close label is passed, and that button's onNegative finishes; onPositive does
     * nothing.
     */
    private void showMessageDialog(String msg) {
        DialogButtonListener toggleListener = new DialogButtonListener() {
            @Override
            public void onPositive() {
            }

            @Override
            public void onNegative() {
                SplashActivity.this.finish();
            }
        };
        DialogUtils.showAlertDialog(this, this.getString(R.string.notification), this.getString(R.string.close_upper), null, msg, false, false, toggleListener);
    }

    /**
     * Also the retry target of the error dialogs, so network availability is checked again on
     * every attempt.
     */
    private void checkNetworkAndProceed() {
        if (!AppController.getInstance().isNetworkAvailable()) {
            showNetworkErrorDialog(this.getString(R.string.txt_check_error_network));
        } else {
            SharedPreferences settingPrefs = this.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
            // Same key and default as SettingActivity, so the adult category stays hidden until
            // enabled there.
            boolean showAdultCategory = settingPrefs.getBoolean("is_showed_category_18", false);
            AppController.getInstance().setShowAdultCategory(showAdultCategory);
            fetchAppConfig();
        }
    }

    private void showNetworkErrorDialog(String message) {
        DialogButtonListener toggleListener = new DialogButtonListener() {
            @Override
            public void onPositive() {
                SplashActivity.this.checkNetworkAndProceed();
            }

            @Override
            public void onNegative() {
                SplashActivity.this.finish();
            }
        };
        // Retry runs the whole network check and config fetch again; exit finishes and ends the
        // process.
        DialogUtils.showAlertDialog(this, this.getString(R.string.notification), this.getString(R.string.txt_exit), this.getString(R.string.txt_tryagain), message, false, false, toggleListener);
    }

    /**
     * code identifies the failure: 100 when no profile could be parsed, 101 for a JSON error, 102
     * for any other exception. For example, 101 is shown as "( 101)" after the message.
     */
    private void showErrorCodeDialog(int code) {
        DialogButtonListener toggleListener = new DialogButtonListener() {

            @Override
            public void onPositive() {
                SplashActivity.this.checkNetworkAndProceed();
            }

            @Override
            public void onNegative() {
                SplashActivity.this.finish();
            }
        };

        DialogUtils.showAlertDialog(this, this.getString(R.string.notification), this.getString(R.string.txt_exit), this.getString(R.string.txt_tryagain),
                this.getString(R.string.txt_msg_error_occurred) + " ( " + code + ")", false, false, toggleListener);
    }

    @SuppressLint("NewApi")
    private synchronized void fetchAppConfig() {
        configTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {


            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> requestParams = new ArrayList<>();
                RequestParam rParam = new RequestParam("package_name", getPackageName());
                requestParams.add(rParam);
                String appConfigUrl = AppController.getInstance().encodeUrl("t9mYpxWZ");
                apiClient = new HttpClient();
                // Blocking POST with the package name as its only parameter; it runs on the worker
                // thread, not the UI thread.
                ApiResponse apiResponse = apiClient.request(appConfigUrl, "POST", requestParams);
                return apiResponse;
            }

            @Override
            protected void onResult(ApiResponse response) {
                // 100 is the success code from the HTTP layer; any other code shows its message,
                // and string concatenation turns a null message into the text "null".
                if (response.getCode() != 100) {
                    SplashActivity.this.showNetworkErrorDialog("" + response.getMessage());
                } else {
                    String json = response.getData();
                    AppUpdate appProfile = null;
                    if (json != null && !json.trim().isEmpty()) {
                        try {
                            JSONObject resultObject = new JSONObject(json);
                            String error = null;
                            // Stays 0 when reading "code" throws, which sends a reply with no code
                            // to the message branch.
                            int code = 0;
                            try {
                                code = JsonDataParser.getInt(resultObject, "code");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Only code 1 counts as success; the "data" object is then both parsed
                            // into the profile and passed on for openMainScreen.
                            if (code == 1) {
                                JSONObject data = JsonDataParser.getObject(resultObject, "data");
                                appProfile = JsonDataParser.parseAppVersion(data);
                                if (appProfile == null) {
                                    SplashActivity.this.showErrorCodeDialog(100);
                                } else {
                                    checkAppUpdate(appProfile, data);
                                }
                            } else {
                                error = JsonDataParser.getString(resultObject, "message");
                                // A server refusal is shown in the close-only dialog, so the app
                                // exits after the user reads it.
                                SplashActivity.this.showMessageDialog(error);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            SplashActivity.this.showErrorCodeDialog(101);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            SplashActivity.this.showErrorCodeDialog(102);
                        }
                    } else {
                        // An empty or blank body exits silently through finish.
                        finish();
                    }
                }
            }
        };
        // From Honeycomb on, the thread pool executor is chosen explicitly so the task runs in
        // parallel rather than on the serial default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            configTask.execute(new Void[]{});
        }
    }

    private void checkAppUpdate(final AppUpdate appProfile, final JSONObject data) {

        // Both codes are set back to 0 if either lookup throws, and 0 >= 0 then sends the user
        // straight to the main screen.
        int currentVersionCode = 0;
        int storeVersionCode = 0;
        try {
            currentVersionCode = AppController.getInstance().getAppVersionCode(SplashActivity.this);
            storeVersionCode = appProfile.getVersionCode();
        } catch (Exception ex) {
            ex.printStackTrace();
            storeVersionCode = 0;
            currentVersionCode = 0;
        }

        // For example, installed 5 and store 7 shows the update dialog, while 7 and 7 opens the
        // main screen.
        if (currentVersionCode >= storeVersionCode) {
            openMainScreen(data);
        } else {

            //set up dialog
            final Dialog dialog = new Dialog(SplashActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The profile decides whether the back key can close the dialog; touching outside
            // never does.
            dialog.setCancelable(appProfile.isCancelable());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.layout_update_dialog);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the existing window attributes, then widens the dialog to full screen width.
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);

            Button btnYes = (Button) dialog.findViewById(R.id.button_yes);
            Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.text_view_title);
            WebView txtMessage = (WebView) dialog.findViewById(R.id.webview_content);

            txtTitle.setText(HtmlUtils.fromHtml(appProfile.getTitle()));
            // The message is server HTML shown in a WebView; the title goes through HtmlUtils
            // instead.
            txtMessage.loadDataWithBaseURL(null, appProfile.getMessage(), "text/html", "utf-8", null);

            btnYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A force-exit profile makes the yes button close the app, whatever the
                    // download URL.
                    if (appProfile.isForceExit()) {
                        finish();
                    } else {
                        // A blank download URL turns the yes button into continue: the dialog
                        // closes and the main screen opens.
                        if (appProfile.getDownloadUrl().trim().isEmpty()) {
                            dialog.dismiss();
                            openMainScreen(data);
                        } else {
                            // A non-cancelable dialog stays on screen while the download or store
                            // link proceeds.
                            if (appProfile.isCancelable())
                                dialog.dismiss();
                            String downloadUrl = appProfile.getDownloadUrl();
                            if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
                                openMainScreen(data);
                            } else {
                                // The profile chooses between downloading inside the app through
                                // ApkUpdater and opening the URL through MarketLauncher.
                                if (appProfile.isInAppDownload()) {
                                    ApkUpdater updater = new ApkUpdater(SplashActivity.this);
                                    updater.downloadUpdate(downloadUrl);
                                } else {
                                    MarketLauncher.openStoreLink(SplashActivity.this, downloadUrl);
                                }
                            }
                        }
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // On a non-cancelable update, cancel ends the process at once; otherwise the
                    // user continues to the main screen.
                    if (!appProfile.isCancelable()) {
                        System.exit(0);
                    } else {
                        openMainScreen(data);
                    }
                }
            });

            // Cancellation by the back key is possible only when the profile made the dialog
            // cancelable, and it continues like the cancel button does.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    openMainScreen(data);
                }
            });

            dialog.show();

        }
    }

    @Override
    public void finish() {
        // Disconnects the client and cancels the task so a pending reply cannot show dialogs after
        // closing.
        if (configTask != null && !configTask.isCancelled()) {
            if (apiClient != null) {
                apiClient.disconnect();
            }
            configTask.cancel(true);
        }
        // System.exit ends the whole process, so every path through finish closes the app, not
        // just this screen.
        System.exit(0);
        super.finish();
    }


    /**
     * Applies keys, categories, channels and config from the same data object, in that order,
     * before starting MainActivity; this activity is not finished here.
     */
    private void openMainScreen(JSONObject data) {
        JsonDataParser.applyPrivateKeys(data);
        JsonDataParser.applyCategories(data);
        JsonDataParser.applyChannels(data);
        JsonDataParser.applyConfig(data);
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }

    /**
     * Confirms exit on the back key: exit finishes, and the cancel side does nothing.
     */
    private void showExitDialog() {
        Dialog dialog = DialogUtils.showAlertDialog(this, getString(R.string.txt_exit_title_splash_screen),
                getString(R.string.txt_exit), getString(R.string.txt_cancel),
                getString(R.string.txt_exit_msg_splash_screen), false, false, new DialogButtonListener() {

                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {
                        finish();
                    }
                });
        // Any exception from showing the dialog is swallowed.
        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Emulator detection by the folder an emulator shares with its host
    private boolean hasBstSharedFolder() {
        // Returns true when a "windows/BstSharedFolder" path exists under the external storage
        // root.
        File bstShareFolder = new File(Environment.getExternalStorageDirectory().toString() +
                File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
        return bstShareFolder.exists();
    }

    /**
     * Same check for a "BigNoxGameHD" folder directly under the external storage root.
     */
    private boolean hasBigNoxGameFolder() {
        File bstShareFolder = new File(Environment.getExternalStorageDirectory().toString() +
                File.separatorChar + "BigNoxGameHD");
        return bstShareFolder.exists();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back key, so the screen never closes without the
                // exit dialog.
                showExitDialog();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
