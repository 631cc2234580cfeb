package com.ralbevan.vn.callback;

import android.widget.EditText;

public interface TextPairListener {
    /** The dialog's confirm button. */
    void onPairCleared(EditText child1, EditText child2);

    /** The dialog's cancel button. */
    void onPairChanged(EditText child1, EditText child2);
}
