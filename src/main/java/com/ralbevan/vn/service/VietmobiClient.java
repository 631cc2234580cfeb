package com.ralbevan.vn.service;

import android.content.Context;
import android.os.AsyncTask;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.ResultListener;
import com.ralbevan.vn.util.JsonDataParser;

import org.json.JSONObject;

/**
 * The vmt resolver. Its streams are served only inside the country: checkCountry asks where the
 * device is and, inside, goes on to fetchChannel; fetchChannel asks for the channel's stream,
 * answered as {"data": {"url": ...}}. onResult(true, url) gives the stream, onResult(false, null)
 * a failed request, onNotFound a lookup that found nothing (outside the country, unknown channel).
 * The listener runs on the main thread.
 */
public class VietmobiClient {

    private final Context context;

    public VietmobiClient(Context context) {
        this.context = context;
    }

    public void checkCountry(final String id, final ResultListener listener) {
        new ForegroundAsyncTask<Void, ApiResponse>(false, context) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                return new HttpClient().request(AppController.getInstance().encodeUrl("vmt/country"), "GET", null);
            }

            @Override
            protected void onResult(ApiResponse result) {
                if (result.getCode() != 100 || result.getData() == null) {
                    listener.onResult(false, null);
                } else if ("VN".equals(JsonDataParser.getString(parse(result.getData()), "country"))) {
                    fetchChannel(id, listener);
                } else {
                    listener.onNotFound();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void fetchChannel(final String id, final ResultListener listener) {
        new ForegroundAsyncTask<Void, ApiResponse>(false, context) {
            @Override
            protected ApiResponse runInBackground(Void... params) throws Exception {
                java.util.List<RequestParam> query = new java.util.ArrayList<RequestParam>();
                query.add(new RequestParam("id", id));
                return new HttpClient().request(AppController.getInstance().encodeUrl("vmt/channel"), "GET", query);
            }

            @Override
            protected void onResult(ApiResponse result) {
                String url = result.getCode() == 100 ? JsonDataParser.parseStreamUrl(result.getData()) : null;
                if (result.getCode() != 100 && result.getCode() != 108) {
                    listener.onResult(false, null);
                } else if (url == null || url.isEmpty()) {
                    listener.onNotFound();
                } else {
                    listener.onResult(true, url);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
