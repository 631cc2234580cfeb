/*
 * Lets the user submit a gift code and shows the server's reply in a dialog. onCreate loads the
 * layout, wires the views and attaches the click handler. A click checks the network and the
 * input, then posts the package name, the optional user id and email, and the code on a background
 * task. A transport code of 100 with a JSON body leads to an alert built from that body's "code"
 * and "message". A body code of 1 makes the dialog's close action return RESULT_OK and finish the
 * activity; any other code sends focus back to the input.
 */
package com.ralbevan.vn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.DialogButtonListener;
import com.ralbevan.vn.model.User;
import com.ralbevan.vn.service.ApiResponse;
import com.ralbevan.vn.service.ForegroundAsyncTask;
import com.ralbevan.vn.service.HttpClient;
import com.ralbevan.vn.service.RequestParam;
import com.ralbevan.vn.util.DialogUtils;
import com.ralbevan.vn.util.JsonDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GiftCodeActivity extends BaseActivity {
    private EditText giftCodeInput;
    private Button confirmButton;
    private HttpClient apiClient;
    private ForegroundAsyncTask<Void, ApiResponse> submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftcode);

        // initViews must run before setupListeners, because setupListeners attaches the listener to
        // confirmButton, and that field is only assigned in initViews.
        loadBanners();
        initViews();
        setupListeners();
    }
    private void initViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Both view fields stay null until this runs.
        giftCodeInput = (EditText)findViewById(R.id.editGiftCode);
        confirmButton = (Button)findViewById(R.id.buttonConfirm);
    }

    private void setupListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitGiftCode();
            }
        });
    }
    private void submitGiftCode()
    {

        // The network check comes first, so an offline user sees the network message even when the
        // field is empty.
        if (!AppController.getInstance().isNetworkAvailable())
            showInfoDialog(null, getString(R.string.txt_unavailable_network));
        else {
            // The input is trimmed, so a code made only of spaces counts as empty and is never
            // sent.
            final String code = giftCodeInput.getText().toString().trim();
            if (code.isEmpty()) {
                showInfoDialog(null, getString(R.string.enter_giftcode_empty));
                requestViewFocus(giftCodeInput);
            } else {
                // The loading indicator shown here is hidden only in onResult.
                showLoading();
                submitTask = new ForegroundAsyncTask<Void, ApiResponse>(false, this) {
                    @Override
                    protected ApiResponse runInBackground(Void... params) throws Exception {
                        // When no user is available, only package_name and code are posted,
                        // without id and email.
                        User user = AppController.getInstance().getLoggedInUser();
                        List<RequestParam> requestParams = new ArrayList<RequestParam>();
                        requestParams.add(new RequestParam("package_name", getPackageName()));
                        if (user != null) {
                            requestParams.add(new RequestParam("id", "" + user.getId()));
                            requestParams.add(new RequestParam("email", user.getEmail()));
                        }
                        requestParams.add(new RequestParam("code", code));
                        // The endpoint address comes from AppController.encodeUrl with this fixed
                        // argument.
                        String requestUrl = AppController.getInstance().encodeUrl("=cWamR3YvRWZ");
                        apiClient = new HttpClient();
                        return apiClient.request(requestUrl, "POST", requestParams);
                    }

                    @Override
                    protected void onResult(final ApiResponse result) {
                        hideLoading();
                        // Only 100 is treated as a delivered reply; any other code shows the
                        // response's own message instead.
                        if (result.getCode() == 100) {
                            String dataResponse = result.getData();
                            if (dataResponse != null && !dataResponse.trim().isEmpty()) {
                                JSONObject dataObject;
                                try {
                                    dataObject = new JSONObject(dataResponse);
                                    int code = JsonDataParser.getInt(dataObject, "code");
                                    String msg = JsonDataParser.getString(dataObject, "message");
                                    // A body code of 1 yields failed false and any other value
                                    // yields true. For example, {"code":1,"message":"..."} gives
                                    // false, so closing the dialog finishes the screen, while a
                                    // code of 0 gives true and keeps it open; only a failed reply's
                                    // dialog can be cancelled.
                                    final boolean failed = code != 1;
                                    DialogUtils.showAlertDialog(GiftCodeActivity.this, null, null, GiftCodeActivity.this.getString(R.string.close), msg, false, failed, new DialogButtonListener() {

                                        @Override
                                        public void onPositive() {
                                            // The false branch returns RESULT_OK with an empty
                                            // intent and closes the activity.
                                            if (!failed) {
                                                Intent returnIntent = new Intent();
                                                setResult(Activity.RESULT_OK, returnIntent);
                                                finish();
                                            } else {
                                                requestViewFocus(giftCodeInput);
                                            }
                                        }

                                        @Override
                                        public void onNegative() {
                                        }
                                    });

                                } catch (JSONException e) {
                                    // Parse failures, and any other exception from parsing or
                                    // building the dialog, fall back to the same generic data
                                    // message.
                                    e.printStackTrace();
                                    showInfoDialog(null, getString(R.string.msg_data_empty));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showInfoDialog(null, getString(R.string.msg_data_empty));
                                }
                            } else {
                                showInfoDialog(null, getString(R.string.msg_data_empty));
                            }
                        } else
                            showInfoDialog(null, result.getMessage());
                    }
                };
                // From Honeycomb on, the task runs on the shared thread pool rather than the
                // default serial executor; earlier versions use plain execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    submitTask.execute();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the screen without setting a result, so the caller sees
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // The base class still receives every item, including home after finish.
        return super.onOptionsItemSelected(item);
    }
}
