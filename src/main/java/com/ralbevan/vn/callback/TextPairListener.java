package com.ralbevan.vn.callback;

import android.widget.EditText;

public interface TextPairListener {
    /** The dialog's confirm button. */
    void onConfirm(EditText newPassword, EditText confirmPassword);

    /** The dialog's cancel button. */
    void onCancel(EditText newPassword, EditText confirmPassword);
}
