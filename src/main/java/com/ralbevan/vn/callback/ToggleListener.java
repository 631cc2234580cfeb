package com.ralbevan.vn.callback;

/** The positive button of DialogUtils.showAlertDialog calls onEnable, the negative one onDisable. */
public interface ToggleListener {
    void onEnable();

    void onDisable();
}
