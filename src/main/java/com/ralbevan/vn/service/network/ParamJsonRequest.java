package com.ralbevan.vn.service.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This request is similar to JsonObjectRequest but it allows POST params cast as Map<String, String> (request params).
 */
public class ParamJsonRequest extends Request<JSONObject> {
    /**
     * With the 10000 ms timeout, Volley makes up to three attempts in total: the first plus two
     * retries.
     */
    private final int maxRetries = 2;
    private final int timeoutMs = 10000;

    private Map<String, String> params;
    private Response.Listener<JSONObject> successListener;
    /**
     * The decoded http response's status code.
     */
    private int statusCode;

    /**
     * Constructor to initialize base, but does not send request.
     *
     * @param method          The HTTP method
     * @param url             URL of the request to make
     * @param params          Params to use when making a request
     * @param statusCode      Initial status code
     * @param successListener Listener to receive the JSONObject response
     * @param listener        Error listener
     */
    public ParamJsonRequest(int method, String url, Map<String, String> params, int statusCode,
                            Response.Listener<JSONObject> successListener,
                            Response.ErrorListener listener) {
        super(method, url, listener);
        this.successListener = successListener;
        this.params = params;
        this.statusCode = statusCode;
        // Runs in the constructor so every instance carries this policy before it is queued.
        applyRetryPolicy();
    }

    private void applyRetryPolicy() {
        final DefaultRetryPolicy policy = new DefaultRetryPolicy(
                timeoutMs,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        setRetryPolicy(policy);
    }

    /**
     * Passes the parsed JSON to the success listener.
     *
     * @param json
     */
    protected void deliverJson(JSONObject json) {
        // Throws a NullPointerException if the request was built with a null success listener.
        successListener.onResponse(json);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes this map into the POST body. The map is used as given, not copied,
        // so later changes to the caller's map are still seen.
        return params;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        deliverJson(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        // The field keeps the last status code the server returned, replacing the value passed to
        // the constructor.
        statusCode = response.statusCode;

        try {
            // The body is decoded with the charset from the Content-Type header. When the header
            // names none, Volley's default charset is used.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
            // The body must be a JSON object. A top-level array or plain text raises JSONException
            // and is delivered as a ParseError.
            result =
                    Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds reach the error listener as ParseError, never the success
            // listener.
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }
}
