package com.ralbevan.vn.callback;

/** SettingsService calls onLoadFailed when the reload fails and onLoadFinished when it is applied. */
public interface LoadListener {
    void onLoadFailed();

    void onLoadFinished();
}
