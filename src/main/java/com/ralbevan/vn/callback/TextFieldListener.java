package com.ralbevan.vn.callback;

import android.widget.EditText;

public interface TextFieldListener {
    /** The dialog's confirm button. */
    void onConfirm(EditText input);

    /** The dialog's "change password" button. */
    void onChangePassword(EditText input);
}
