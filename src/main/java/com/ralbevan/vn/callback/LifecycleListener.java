package com.ralbevan.vn.callback;

/** Page loading: started, finished, failed. */
public interface LifecycleListener {
    void onStart();

    void onStop();

    void onRelease();
}
