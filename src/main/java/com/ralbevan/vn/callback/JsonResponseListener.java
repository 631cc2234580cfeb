/*
 * Callbacks for a request's parsed JSON response and for its Volley error.
 */
package com.ralbevan.vn.callback;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface JsonResponseListener {
    void onJsonResponse(JSONObject response);

    void onErrorResponse(VolleyError error);
}
