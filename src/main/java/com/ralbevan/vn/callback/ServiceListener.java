/*
 * Told when a service call starts and when its ApiResponse and message arrive.
 */
package com.ralbevan.vn.callback;

import com.ralbevan.vn.service.ApiResponse;

public interface ServiceListener {
    void onServiceStarted();

    void onServiceResult(ApiResponse response, String message);
}
