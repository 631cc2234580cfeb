/*
 * Posts the app's package name to the vhtv2/channels endpoint in the background, then parses
 * {"data": [{"name", "url"}, ...]} into Vhtv2Channel objects and stores the list on AppController
 * itself rather than on its preferences. A failed request, a missing data array or bad JSON stores
 * nothing.
 */
package com.ralbevan.vn.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.Vhtv2Channel;
import com.ralbevan.vn.util.JsonDataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the vhtv2 channel list (name and stream URL per channel) that the players look
 * "vhtv2=<name>" links up in, into AppController.setVhtv2Channels.
 */
public class Vhtv2ChannelLoader {

    /**
     * The thread pool executor lets this run alongside the other loaders instead of after them.
     */
    public void loadChannels(final Activity activity) {
        new ForegroundAsyncTask<Void, ApiResponse>(false, activity) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> requestParams = new ArrayList<RequestParam>();
                requestParams.add(new RequestParam("package_name", activity.getPackageName()));
                return new HttpClient().request(AppController.getInstance().encodeUrl("vhtv2/channels"), "POST", requestParams);
            }

            @Override
            protected void onResult(ApiResponse response) {
                // Without a 100 reply and a body there is nothing to parse, so the previous list
                // stays in place.
                if (response.getCode() != 100 || response.getData() == null) {
                    return;
                }
                try {
                    // No data array means nothing to store; an empty array stores an empty list.
                    JSONArray array = JsonDataParser.getArray(new JSONObject(response.getData()), "data");
                    if (array == null) {
                        return;
                    }
                    ArrayList<Vhtv2Channel> channels = new ArrayList<Vhtv2Channel>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        channels.add(new Vhtv2Channel(JsonDataParser.getString(item, "name"), JsonDataParser.getString(item, "url")));
                    }
                    // Reached only when every item parsed, so a partial list is never stored.
                    AppController.getInstance().setVhtv2Channels(channels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
