/*
 * Posts the app's package name to the tv101/channels endpoint in the background, then on the
 * result parses {"data": [{"name", "links"}, ...]} into ChannelInfo objects and hands the whole
 * list to the preferences object of AppController. A non-100 code, missing data or bad JSON leaves
 * the stored list as it was and at most prints the exception.
 */
package com.ralbevan.vn.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.ChannelInfo;
import com.ralbevan.vn.util.JsonDataParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the tv101 channel list (name and comma-separated servers per channel) that the players
 * look "tv101=<name>" links up in, into SessionData.setTv101Channels. MainActivity runs it when
 * the config enables tv101.
 */
public class Tv101ChannelLoader {

    /**
     * Runs on the thread pool executor so it does not queue behind other AsyncTasks on the serial
     * default executor.
     */
    public void loadChannels(final Activity activity) {
        new ForegroundAsyncTask<Void, ApiResponse>(false, activity) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                List<RequestParam> requestParams = new ArrayList<RequestParam>();
                requestParams.add(new RequestParam("package_name", activity.getPackageName()));
                return new HttpClient().request(AppController.getInstance().encodeUrl("tv101/channels"), "POST", requestParams);
            }

            @Override
            protected void onResult(ApiResponse response) {
                // A failed reply is dropped silently; the caller gets no signal either way.
                if (response.getCode() != 100 || response.getData() == null) {
                    return;
                }
                try {
                    // A reply without a data array stores nothing, while an empty array stores an
                    // empty list that replaces the earlier one.
                    JSONArray array = JsonDataParser.getArray(new JSONObject(response.getData()), "data");
                    if (array == null) {
                        return;
                    }
                    ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        channels.add(new ChannelInfo(JsonDataParser.getString(item, "name"), JsonDataParser.getString(item, "links")));
                    }
                    // Stored only after every item parsed, so one item that is not an object makes
                    // getJSONObject throw and the whole list is dropped.
                    AppController.getInstance().getPreferences().setTv101Channels(channels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
