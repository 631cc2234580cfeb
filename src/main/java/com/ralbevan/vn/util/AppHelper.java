/*
 * Static helpers for the about dialog, a channel's daily broadcast schedule and the saved login.
 * showSchedule first checks connectivity. It then posts the package name, channel id and today's
 * date to the schedule URL stored in the app preferences from a background task, and shows either
 * a toast or a web dialog with the result. saveLogin, getSavedPassword and logout share the
 * private "prefs_login" file and its "email" and "password" keys, with the password kept
 * Base64-encoded.
 */
package com.ralbevan.vn.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.Channel;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppHelper {
    /**
     * Loads the bundled about.html asset into a WebView and shows it as the body of a cancelable
     * dialog. The OK listener can stay empty because an AlertDialog button closes the dialog on
     * its own.
     */
    public static void showAbout(Context context) {
        WebView wv = new WebView(context);
        wv.loadUrl("file:///android_asset/about.html");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(HtmlUtils.fromHtml("<b><font color=\"#016ba5\">" +  context.getString(R.string.about) + "</font></b>"));
        alert.setView(wv);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.show();
    }

    /**
     * Returns null for null input or if encoding throws. The bytes come from the platform default
     * charset. With Base64.DEFAULT the output is wrapped every 76 characters and ends with a
     * newline, so "abc" gives "YWJj" followed by a line break.
     */
    public static String encodeBase64(String input) {
        String output = null;
        if (input != null) {
            try {
                output = new String(Base64.encode(input.getBytes(), Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    public static void showSchedule(final Context context, final Channel channel) {
        if (!AppController.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, context.getString(R.string.txt_check_error_network), Toast.LENGTH_SHORT).show();
        } else {
            ForegroundAsyncTask<Void, ApiResponse> asyncTask = new ForegroundAsyncTask<Void, ApiResponse>(true, context) {
                @Override
                protected ApiResponse runInBackground(Void... params) throws Exception {
                    // Gives today's date as day/month/year with a two-digit day and month. The
                    // English locale keeps the digits and separators the same whatever the device
                    // language.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    String date = sdf.format(Calendar.getInstance().getTime());

                    List<RequestParam> scheduleParams = new ArrayList<>();
                    scheduleParams.add(new RequestParam("package_name", context.getPackageName()));
                    scheduleParams.add(new RequestParam("channelId", channel.getId() + ""));
                    scheduleParams.add(new RequestParam("dateSchedule", date));

                    String url = AppController.getInstance().getPreferences().getChannelScheduleUrl();
                    HttpClient requester = new HttpClient();

                    return requester.request(url, "POST", scheduleParams);
                }

                @Override
                protected void onResult(ApiResponse apiResponse) {
                    // Only response code 100 counts as success; any other code is reported as
                    // failing to reach the server. A successful but blank body gets its own
                    // empty-schedule message.
                    if (apiResponse.getCode() != 100) {
                        Toast.makeText(context, context.getString(R.string.txt_not_connect_server), Toast.LENGTH_LONG).show();
                    } else {
                        String schedule = apiResponse.getData();
                        if (schedule == null || schedule.trim().isEmpty()) {
                            Toast.makeText(context, context.getString(R.string.txt_empty_channel_schedule), Toast.LENGTH_LONG).show();
                        } else {
                            showScheduleDialog(context, schedule, channel);
                        }
                    }
                }
            };

            // On API 11 and later the task goes to the thread pool, so it is not queued behind
            // other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                asyncTask.execute(new Void[0]);
            }
        }
    }

    /**
     * Shows the returned schedule text in a web dialog titled with a fixed label followed by the
     * channel name. Both button callbacks are empty, so closing the dialog needs no further work.
     */
    private static void showScheduleDialog(Context context, String schedule, Channel channel) {
        DialogUtils.showWebDialog(
                context,
                "Lịch phát sóng kênh: " + channel.getName(),
                schedule,
                true,
                new DialogButtonListener() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {

                    }
                }
        );
    }

    /**
     * Stores the email as given and the password after passing it through encodeBase64. apply()
     * updates memory at once and writes to disk in the background.
     */
    public static void saveLogin(Context context, String email, String password) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).edit();
        editor.putString("email", email);
        editor.putString("password", encodeBase64(password));
        editor.apply();
    }

    /**
     * Reads the encoded password from the same file and key that saveLogin uses. When nothing is
     * stored, or after logout, the empty string is what reaches AppUtils.base64Decode.
     */
    public static String getSavedPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE);
        String pass = prefs.getString("password", "");
        return AppUtils.base64Decode(pass);
    }

    /**
     * Posts the credentials with the device serial number and manufacturer, and returns the
     * server's response directly. Each value is joined with an empty string, so a null email or
     * serial number is sent as the text "null".
     */
    public static ApiResponse requestLogin(Context context, String email, String password) {
        String serialNumber = AppController.getInstance().getSerialNumber(context);

        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("package_name", context.getPackageName() + ""));
        params.add(new RequestParam("email", email + ""));
        params.add(new RequestParam("password", AppUtils.base64Encode(password) + ""));
        params.add(new RequestParam("device_serial_number", serialNumber + ""));
        params.add(new RequestParam("device_manufacturer", Build.MANUFACTURER + ""));

        String url = AppController.getInstance().encodeUrl("=w2bnlmb");
        HttpClient requester = new HttpClient();

        return requester.request(url, "POST", params);
    }

    /**
     * Blanks both stored values rather than removing the keys. It then clears the logged-in user
     * held by AppController, so the stored login and the app state are reset together.
     */
    public static void logout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).edit();
        editor.putString("email", "");
        editor.putString("password", "");

        editor.apply();

        AppController.getInstance().setLoggedInUser(null);
    }
}
