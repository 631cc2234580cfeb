/*
 * Keeps an FCM registration token in a private "fcm" preferences file, tied to the app's version
 * code, and reports a fresh token to a backend. initialize first checks Play Services. On the very
 * first launch it only clears a first-open flag. On later launches it reads the stored id, and if
 * that is missing or was saved under another version code, it fetches the current token and posts
 * it on a ForegroundAsyncTask. The id is saved only when the server answers code 100 with data
 * parsing to 1, so a failed report leaves nothing stored and the next launch tries again.
 */
package com.ralbevan.vn.fcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.AppUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class FcmTokenManager {
  private Context context;
  /**
   * Set by initialize from preferences or by requestRegistration from Firebase; the background
   * send and the result callback both read this field, so it must not be reassigned while a task
   * is running.
   */
  private String token;
  private HttpClient apiClient;
  private ForegroundAsyncTask<Void, ApiResponse> registerTask;

  public FcmTokenManager(Context context) {
    this.context = context;
  }

  public void initialize() {
    if (isPlayServicesAvailable()) {
      SharedPreferences preferences = getPreferences(context);
      // The flag defaults to true, so the first launch only flips it and skips registration;
      // registration is first attempted on the second launch.
      if (preferences.getBoolean("is_first_open_app", true)) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_first_open_app", false);
        editor.apply();
      } else {
        // A null here also covers an app update: with appVersion 5 stored and a current version
        // code of 6, getRegistrationId returns null and a new report is sent.
        token = getRegistrationId(context);
        if (token == null || token.isEmpty()) {
          requestRegistration();
        }
      }
    }
  }

  public boolean isPlayServicesAvailable() {
    GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
    if (googleApi.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
      return true;
    }
    return false;
  }

  private void saveRegistrationId(Context context, String registrationId) {
    final SharedPreferences prefs = getPreferences(context);
    int appVersion = getAppVersion(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", registrationId);
    // The version code is stored next to the id so getRegistrationId can discard the id after an
    // app update.
    editor.putInt("appVersion", appVersion);
    editor.apply();
  }

  public void clearRegistrationId(Context context) {
    final SharedPreferences prefs = getPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // SharedPreferences treats a null string as removing the key, so the next initialize sees no
    // id and requests registration again.
    editor.putString("registration_id", null);
    editor.apply();
  }

  private String getRegistrationId(Context context) {
    final SharedPreferences prefs = getPreferences(context);
    String registrationId = prefs.getString("registration_id", null);
    if (registrationId == null || registrationId.trim().isEmpty()) {
      return null;
    }
    // The Integer.MIN_VALUE default keeps an id that was saved without a version from matching a
    // real version code.
    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      return null;
    }
    return registrationId;
  }

  @SuppressLint("NewApi") private void requestRegistration() {
    // getToken can return null before Firebase has produced a token; in that case nothing is sent
    // and a later initialize tries again.
    token = FirebaseInstanceId.getInstance().getToken();
    if (token == null || token.isEmpty()) {
      return;
    }
    registerTask = new ForegroundAsyncTask<Void, ApiResponse>(false, context) {
      @Override protected ApiResponse runInBackground(Void... params) throws Exception {
        return sendRegistrationToServer();
      }

      @Override protected void onResult(ApiResponse result) {
        if (result != null) {
          // Success needs both code 100 and data that parses to 1; any other code, blank data or
          // non-numeric data leaves the id unsaved.
          if (result.getCode() == 100) {
            String message = result.getData();
            if (message != null && !message.trim().isEmpty()) {
              try {
                if (Integer.parseInt(message) == 1) {
                  saveRegistrationId(FcmTokenManager.this.context, token);
                }
              } catch (NumberFormatException e) {
                e.printStackTrace();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
      }
    };
    // From API 11 the task runs on the thread pool so it does not wait behind other AsyncTasks on
    // the default serial executor.
    if (Build.VERSION.SDK_INT >= 11) {
      registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      registerTask.execute();
    }
  }

  private int getAppVersion(Context context) {
    // If the package lookup fails, 1 is used as the version and is compared the same way as a real
    // version code.
    int version = 1;
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  private SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
  }

  private ApiResponse sendRegistrationToServer() {
    List<RequestParam> parameters = new ArrayList<>();
    AppController.getInstance().getSerialNumber(context);
    parameters.add(new RequestParam("package_name", context.getPackageName() + ""));
    parameters.add(new RequestParam("fcmToken", token + ""));
    parameters.add(new RequestParam("appUniqueDeviceId", AppController.getInstance().getAndroidId() + ""));
    // The endpoint comes from encodeUrl on a fixed string; the POST carries the package name, the
    // token and the Android ID.
    String url = AppController.getInstance().encodeUrl("=Y2Yt10bilGblViMGJXZnl2c0Vmc");
    apiClient = new HttpClient();
    return apiClient.request(url, "POST", parameters);
  }
}
