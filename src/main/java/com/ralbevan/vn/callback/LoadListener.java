package com.ralbevan.vn.callback;

/** SettingsService calls onLoadStarted when the reload fails and onLoadFinished when it is applied. */
public interface LoadListener {
    void onLoadStarted();

    void onLoadFinished();
}
