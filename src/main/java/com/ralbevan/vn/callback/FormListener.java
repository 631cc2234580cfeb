package com.ralbevan.vn.callback;

import android.widget.EditText;

public interface FormListener {
    /** The dialog's cancel button. */
    void onSubmit(EditText child1, EditText child2, EditText child3);

    /** The dialog's confirm button. */
    void onClear(EditText child1, EditText child2, EditText child3);
}
