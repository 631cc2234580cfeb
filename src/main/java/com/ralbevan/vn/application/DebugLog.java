/*
 * Provides a static log method that ignores the tag and message it receives.
 */
package com.ralbevan.vn.application;

public class DebugLog {

    public static void log(final String tag, final String message) {
    }
}
