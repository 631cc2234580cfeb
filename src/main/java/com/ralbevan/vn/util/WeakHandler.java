/*
 * Abstract Handler base that holds only a weak reference to its owner. get() returns null once
 * that owner is garbage-collected, so subclasses must check for null.
 */
package com.ralbevan.vn.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Handler tránh bị leak bộ nhớ
 */
public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> referent;

    public WeakHandler(T referent) {
        this.referent = new WeakReference<>(referent);
    }

    public T get() {
        return referent.get();
    }
}
