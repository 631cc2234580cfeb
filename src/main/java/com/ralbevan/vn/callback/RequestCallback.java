/*
 * Reports an OkHttp request failure with its IOException, or a text result with a success flag.
 */
package com.ralbevan.vn.callback;

import com.squareup.okhttp.Request;

import java.io.IOException;

public interface RequestCallback {
    void onRequestFailed(Request request, IOException e);

    void onRequestResult(boolean success, String result);
}
