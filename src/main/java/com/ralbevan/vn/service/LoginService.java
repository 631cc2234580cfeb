/*
 * Logs a user in as soon as it is constructed. The request runs on a ForegroundAsyncTask through
 * AppHelper.requestLogin, and the JSON answer decides whether a User is stored in AppController
 * and whether the credentials are saved or cleared. On each path shown here, the ServiceListener
 * gets onServiceStarted and then one onServiceResult. The ApiResponse is passed along only when
 * the server's JSON was read.
 */
package com.ralbevan.vn.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ServiceListener;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.util.AppHelper;
import com.ralbevan.vn.util.JsonDataParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {

    private Context context;
    private ServiceListener loginCallback;

    /**
     * The constructor starts the login, so the callback may fire before the caller keeps the
     * instance.
     */
    public LoginService(Context context, String username, String password, ServiceListener callback) {
        this.context = context;
        loginCallback = callback;

        login(username, password);
    }

    private void login(final String username, final String password) {

        // Without a network, both callbacks fire at once on the calling thread, in the same
        // started-then-result order as the task path.
        if(!AppController.getInstance().isNetworkAvailable()){
            if (loginCallback != null) {
                loginCallback.onServiceStarted();
                loginCallback.onServiceResult(null, context.getString(R.string.network_error));
            }
            return;
        }

        ForegroundAsyncTask<Void, ApiResponse> loadTask = new ForegroundAsyncTask<Void, ApiResponse>(false, context) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                if (loginCallback != null) {
                    loginCallback.onServiceStarted();
                }

                return AppHelper.requestLogin(context, username, password);
            }

            @Override
            protected void onResult(ApiResponse result) {

                // A transport failure clears the logged-in user but, unlike a refused login,
                // leaves the saved credentials in place.
                if (result.getCode() != 100) {
                    AppController.getInstance().setLoggedInUser(null);
                    if (loginCallback != null) {
                        loginCallback.onServiceResult(null, "" + result.getMessage());
                    }
                    return;
                }

                String respData = result.getData();
                if (respData == null || respData.trim().isEmpty()) {
                    AppController.getInstance().setLoggedInUser(null);
                    if (loginCallback != null) {
                        loginCallback.onServiceResult(null, context.getString(R.string.msg_data_empty));
                    }
                    return;
                }

                handleLoginResponse(result, respData, username, password);
            }
        };

        // executeOnExecutor needs API 11. The thread pool lets this task run alongside other
        // AsyncTasks instead of queueing on the serial default.
        if (Build.VERSION.SDK_INT >= 11) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        } else {
            loadTask.execute(new Void[]{});
        }
    }

    // Expected keys: code, message, id, device_name, phone, full_name, is_vip_user, end_vip_date
    private void handleLoginResponse(ApiResponse response, String data, String username, String password){
        try {
            JSONObject json = new JSONObject(data);
            int respCode = JsonDataParser.getInt(json, "code");
            String respMsg = JsonDataParser.getString(json, "message");

            // Any code other than 1 is a refused login: the user is cleared, the saved credentials
            // are blanked, and the server's message is passed on with the response.
            if (respCode != 1) {
                AppController.getInstance().setLoggedInUser(null);
                AppHelper.saveLogin(context, "", "");
                if (loginCallback != null) {
                    loginCallback.onServiceResult(response, respMsg);
                }
                return;
            }

            int userId = JsonDataParser.getInt(json, "id");
            String deviceName  = JsonDataParser.getString(json, "device_name");
            String telNum  = JsonDataParser.getString(json, "phone");
            String fullName  = JsonDataParser.getString(json, "full_name");
            // If any of these reads throws, no user is stored and the catch clauses report
            // msg_data_empty.
            boolean isUserVip  = JsonDataParser.getBoolean(json, "is_vip_user");
            String endDateVip  = JsonDataParser.getString(json, "end_vip_date");

            User user = new User(userId, fullName, telNum, username, password, deviceName, isUserVip, endDateVip);
            AppController.getInstance().setLoggedInUser(user);

            // Credentials are saved only after the user is stored, so both reflect the same
            // successful login.
            AppHelper.saveLogin(context, username, password);

            if (loginCallback != null) {
                loginCallback.onServiceResult(response, respMsg);
            }


        } catch(JSONException je ){
            // A body that is not valid JSON ends the same way as an empty body: no user and
            // msg_data_empty.
            je.printStackTrace();
            AppController.getInstance().setLoggedInUser(null);
            if (loginCallback != null) {
                loginCallback.onServiceResult(null, context.getString(R.string.msg_data_empty));
            }

        } catch (Exception e){
            e.printStackTrace();
            AppController.getInstance().setLoggedInUser(null);
            if (loginCallback != null) {
                loginCallback.onServiceResult(null, context.getString(R.string.msg_data_empty));
            }
        }
    }

}
