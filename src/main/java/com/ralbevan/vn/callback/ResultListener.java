package com.ralbevan.vn.callback;

/** onNotFound reports a lookup that found nothing; it never follows a result. */
public interface ResultListener {
    void onResult(boolean success, String result);

    void onNotFound();
}
