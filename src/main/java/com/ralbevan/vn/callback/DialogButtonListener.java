package com.ralbevan.vn.callback;

/** The positive button of DialogUtils.showAlertDialog calls onPositive, the negative one onNegative. */
public interface DialogButtonListener {
    void onPositive();

    void onNegative();
}
