/*
 * Stand-in for the Vitamio player library's loader: the native decoders are not unpacked here, so
 * initialize only marks the library ready for isInitialized.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static boolean initialize(Context context) {
        initialized = true;
        return true;
    }
}
