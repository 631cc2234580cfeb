package com.ralbevan.vn.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.util.JsonDataParser;
import com.ralbevan.vn.util.SessionData;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The fptplay resolver: asks the stream API of the config (paramGetFptVod) for the stream of a
 * live channel (type 1) or a video (type 2), and the token API (paramGetFptToken) for a fresh
 * live key (type 0). Both answer {"data": {"url": ...}}; the key after ".m3u8?" of the answer is
 * saved for BasePlayerActivity.rewriteStreamUrl (type 2: the video token, else the live key).
 * The callback runs on the main thread; a cancelled call reports nothing.
 */
public class FptPlayClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Call call;

    public FptPlayClient(Context context) {
    }

    public void load(final int type, String id, final RequestCallback callback) {
        SessionData prefs = AppController.getInstance().getPreferences();
        String url = type == 0 ? prefs.getParamGetFptToken() : prefs.getParamGetFptVod();
        if (url == null || url.isEmpty()) {
            deliver(null, callback, false, null);
            return;
        }
        Request.Builder builder = new Request.Builder().url(url);
        if (type != 0) {
            builder.post(new FormEncodingBuilder().add("id", id == null ? "" : id)
                    .add("type", type == 1 ? "live" : "vod").build());
        }
        final Call current = AppController.getInstance().getHttpClient().newCall(builder.build());
        call = current;
        current.enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!current.isCanceled()) {
                            callback.onRequestFailed(request, e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String link = response.isSuccessful() ? JsonDataParser.parseStreamUrl(response.body().string()) : null;
                if (link != null && type == 2) {
                    JsonDataParser.saveStreamToken(link);
                } else if (link != null) {
                    JsonDataParser.saveStreamKey(link);
                }
                deliver(current, callback, link != null && !link.isEmpty(), link);
            }
        });
    }

    private void deliver(final Call current, final RequestCallback callback, final boolean success, final String result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == null || !current.isCanceled()) {
                    callback.onRequestResult(success, result);
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
