package com.ralbevan.vn.callback;

import android.widget.EditText;

public interface FormListener {
    /** The dialog's cancel button. */
    void onCancel(EditText currentPassword, EditText newPassword, EditText confirmPassword);

    /** The dialog's confirm button. */
    void onConfirm(EditText currentPassword, EditText newPassword, EditText confirmPassword);
}
