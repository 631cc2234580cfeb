package com.ralbevan.vn.callback;

/** Page loading: started, finished, failed. */
public interface PageLoadListener {
    void onPageStarted();

    void onPageFinished();

    void onPageFailed();
}
