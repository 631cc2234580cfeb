package com.ralbevan.vn.callback;

/** onDone reports a lookup that found nothing; it never follows a result. */
public interface ResultListener {
    void onResult(boolean success, String result);

    void onDone();
}
