/*
 * Fetches remote settings on a ForegroundAsyncTask by POSTing the app's package name through
 * HttpClient, then applies the returned JSON through a chain of JsonDataParser steps. The activity
 * must be a BaseActivity. It is cast to show a loading indicator before the request, to hide it
 * after the result is applied, and to show a dialog when the server refuses.
 */
package com.ralbevan.vn.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.ralbevan.vn.activity.BaseActivity;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.LoadListener;
import com.ralbevan.vn.util.JsonDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsService {

    private Activity activity;
    /**
     * Replaced on each fetchSettings call, so only the latest task is held.
     */
    private ForegroundAsyncTask<Void, ApiResponse> loadTask;
    /**
     * Created inside the background step, so it refers to the latest request's client.
     */
    private HttpClient client;

    public SettingsService(Activity act) {
        activity = act;
    }

    /**
     * synchronized only guards building and starting the task. The request itself runs later, so
     * overlapping calls can still run at once.
     */
    @SuppressLint("NewApi")
    public synchronized void fetchSettings(final LoadListener callback) {

        ((BaseActivity)activity).showLoading();

        loadTask = new ForegroundAsyncTask<Void, ApiResponse>(false, activity) {

            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> listParam = new ArrayList<RequestParam>();
                listParam.add(new RequestParam("package_name", activity.getPackageName()));

                String url = AppController.getInstance().encodeUrl("t9mYpxWZ");
                client = new HttpClient();
                return client.request(url, "POST", listParam);
            }

            @Override
            protected void onResult(ApiResponse result) {
                // hideLoading runs after applySettings, including after the failures it reports.
                applySettings(result, callback);
                ((BaseActivity)activity).hideLoading();
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            loadTask.execute(new Void[]{});
        }
    }

    private void applySettings(ApiResponse response, LoadListener callback) {

        // Every failure is reported through onLoadFailed.
        if (response.getCode() != 100) {
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }

        String respData = response.getData();
        if (respData == null || respData.trim().isEmpty()) {
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }

        try {
            JSONObject json = new JSONObject(respData);

            // A missing or unreadable code counts as 0, which takes the dialog branch instead of
            // failing.
            int respCode = 0;
            try {
                respCode = JsonDataParser.getInt(json, "code");
            } catch (Exception e){
                respCode = 0;
                e.printStackTrace();
            }

            if (respCode == 1) {
                JSONObject data = JsonDataParser.getObject(json, "data");
                // The apply steps run in this order on the same data object; if one throws, the
                // later ones are skipped, the callback gets onLoadFailed, and settings are left
                // partly applied.
                JsonDataParser.applyPrivateKeys(data);
                JsonDataParser.parseAppVersion(data);
                JsonDataParser.applyCategories(data);
                JsonDataParser.applyChannels(data);
                JsonDataParser.applyConfig(data);

                if (callback != null) {
                    callback.onLoadFinished();
                }

            } else {
                // In this branch the server's message is shown in a dialog, and the callback gets
                // neither onLoadFinished nor onLoadFailed.
                String respMsg = JsonDataParser.getString(json, "message");
                ((BaseActivity)activity).showInfoDialog(null, respMsg);
            }
        } catch (JSONException e) {
            // Both catch clauses end the same way, and an exception from an apply step also lands
            // here.
            e.printStackTrace();
            if (callback != null) {
                callback.onLoadFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }
}
