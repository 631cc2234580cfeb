package com.ralbevan.vn.service.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralbevan.vn.application.AppController;

/**
 * Holds one Volley queue per process; every request in this package is tagged and added through
 * it.
 */
public class RequestManager {
    // Context
    private static Context appContext;

    // Request tag
    private static final String TAG = RequestManager.class.getSimpleName();

    // Singleton instance of this
    private static RequestManager instance = null;

    // Volley queue
    private RequestQueue requestQueue;

    /**
     * Create the Volley queue.
     *
     * @param context A context
     */
    private RequestManager(Context context) {
        // Set application context
        appContext = context.getApplicationContext();

        // Create queue
        this.requestQueue = this.getRequestQueue();
    }

    /**
     * Get singleton instance to this.
     *
     * @param context A context
     * @return The singleton instance
     */
    public static RequestManager getInstance(Context context) {
        // The check is not synchronized, so it assumes calls come from a single thread such as the
        // main thread.
        if (instance == null)
            instance = new RequestManager(context);

        return instance;
    }

    /**
     * Add a request to the queue.
     *
     * @param req The request object
     * @param <T> The type of request
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // Every request shares one tag, so cancelling by tag cancels all of them.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Get the queue. Create it if its null.
     *
     * @return The Volley queue
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is built from the application context rather than the caller's, so it does
            // not keep an Activity alive.
            requestQueue = Volley.newRequestQueue(AppController.getContext());
        }

        return requestQueue;
    }
}
