/*
 * Converts an HTML string to styled text: on API 24 and later it uses the legacy-mode flag, and on
 * older versions it uses the single-argument call.
 */
package com.ralbevan.vn.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtils {
    public static Spanned fromHtml(String text) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(text);
        }

        return spanned;
    }
}
