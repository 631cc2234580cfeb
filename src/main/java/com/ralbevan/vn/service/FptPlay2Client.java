/*
 * Both requests go through send, which enqueues an OkHttp call on the shared client from
 * AppController and posts the outcome to the main thread. For a login, the raw body is handed to
 * JsonDataParser.applyAccessToken and then returned as the result. For a stream request, the url
 * is pulled out of the body by JsonDataParser.parseStreamUrl before delivery.
 */
package com.ralbevan.vn.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.RequestCallback;
import com.ralbevan.vn.model.AccountSettings;
import com.ralbevan.vn.util.JsonDataParser;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The fptplay2 resolver, signed in with the account of the config (fptUser): login stores the
 * access token it is given (JsonDataParser.applyAccessToken), and requestStream asks for the
 * stream of a live channel (type 1) or a video (type 2) with that token, answered as
 * {"data": {"url": ...}}. The callback runs on the main thread; a cancelled call reports nothing.
 */
public class FptPlay2Client {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Call call;

    /**
     * The context is not kept; settings and the HTTP client come from AppController.
     */
    public FptPlay2Client(Context context) {
    }

    public void login(final RequestCallback callback) {
        AccountSettings account = AppController.getInstance().getPreferences().getFptPlay2Account();
        FormEncodingBuilder form = new FormEncodingBuilder();
        // Without a saved account, the form is posted empty.
        if (account != null) {
            // Appending "" turns a null field into the text "null" rather than failing.
            form.add("username", account.getUserName() + "").add("password", account.getPassword() + "")
                    .add("client_id", account.getClientId() + "");
        }
        send(new Request.Builder().url(AppController.getInstance().encodeUrl("fptplay2/login")).post(form.build()),
                callback, true);
    }

    public void requestStream(int type, String id, RequestCallback callback) {
        // A null id is sent as an empty id. Type 1 becomes "live", and any other value, 2
        // included, becomes "vod".
        Request.Builder builder = new Request.Builder().url(HttpUrl.parse(AppController.getInstance().encodeUrl("fptplay2/stream"))
                .newBuilder().addQueryParameter("id", id == null ? "" : id)
                .addQueryParameter("type", type == 1 ? "live" : "vod").build());
        AccountSettings account = AppController.getInstance().getPreferences().getFptPlay2Account();
        // With no saved token, no header is added and the request goes out without authorization.
        // Otherwise a token type "Bearer" and token "abc" give the header "Bearer abc".
        if (account != null && account.getAccessToken() != null) {
            builder.header("Authorization", account.getAccessTokenType() + " " + account.getAccessToken());
        }
        send(builder, callback, false);
    }

    private void send(Request.Builder request, final RequestCallback callback, final boolean login) {
        final Call current = AppController.getInstance().getHttpClient().newCall(request.build());
        // Overwrites any earlier call, so cancel reaches only the latest request.
        call = current;
        current.enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The local current, not the field, is checked, so a later request that
                        // replaces call does not hide this one's cancellation.
                        if (!current.isCanceled()) {
                            callback.onRequestFailed(request, e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // For a login, a non-2xx answer gives a null body and so a result with success
                // false, not onRequestFailed.
                final String body = response.isSuccessful() ? response.body().string() : null;
                if (login) {
                    // Runs on OkHttp's worker thread before the main-thread post, so the token is
                    // stored even if the call is cancelled meanwhile.
                    JsonDataParser.applyAccessToken(body);
                }
                final String result = login ? body : JsonDataParser.parseStreamUrl(body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!current.isCanceled()) {
                            // Success means a non-null, non-empty result; an empty string is
                            // passed on as a failure.
                            callback.onRequestResult(result != null && !result.isEmpty(), result);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        // Does nothing before the first request. After one, it cancels the latest, and that call's
        // callback is then dropped.
        if (call != null) {
            call.cancel();
        }
    }
}
