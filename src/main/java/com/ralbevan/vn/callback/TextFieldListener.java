package com.ralbevan.vn.callback;

import android.widget.EditText;

public interface TextFieldListener {
    /** The dialog's confirm button. */
    void onTextCleared(EditText input);

    /** The dialog's second button. */
    void onTextChanged(EditText input);
}
