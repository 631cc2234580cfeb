package com.ralbevan.vn.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.ralbevan.vn.R;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.model.CryptoKeys;

import java.nio.charset.Charset;

public class AppUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String APP_PACKAGE = "com.ralbevan.vn";

    public static String base64Encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    /**
     * Returns "" when the text is not base64.
     */
    public static String base64Decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), UTF8);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The text read from the end, so "abc" becomes "cba".
     */
    public static String reverse(String text) {
        if (text == null) {
            return null;
        }
        return new StringBuilder(text).reverse().toString();
    }

    /**
     * Turns a link or server reply into plain text. Text encrypted with the server's keys (base64
     * of whole AES blocks) is decrypted with CipherUtil and stripped of its fill bytes; anything
     * else, such as a plain link, comes back trimmed. Null gives "".
     */
    public static String cleanText(String text) {
        if (text == null) {
            return "";
        }
        String plain = text.trim();
        CryptoKeys keys = AppController.getInstance().getPreferences().getCryptoKeys();
        if (keys != null && !plain.isEmpty()) {
            try {
                byte[] data = Base64.decode(plain, Base64.DEFAULT);
                if (data.length > 0 && data.length % 16 == 0) {
                    String decrypted = CipherUtil.decryptBase64Aes(plain, keys).replace("\0", "").trim();
                    if (!decrypted.isEmpty()) {
                        return decrypted;
                    }
                }
            } catch (IllegalArgumentException e) {
                // not base64: the text is plain
            }
        }
        return plain;
    }

    /**
     * True when the running package is the app's own.
     */
    public static boolean isOfficialApp(Context context) {
        return APP_PACKAGE.equals(context.getPackageName());
    }

    /**
     * True when the device shows the build markers of the stock Android emulator.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Looks the token up in the endpoints resource ("token url" per item) and returns its URL;
     * a token that is not listed is returned unchanged.
     */
    public static String decodeUrl(String token) {
        if (token == null) {
            return null;
        }
        String[] endpoints = AppController.getContext().getResources().getStringArray(R.array.endpoints);
        for (String endpoint : endpoints) {
            String[] pair = endpoint.trim().split("\\s+", 2);
            if (pair.length == 2 && pair[0].equals(token)) {
                return pair[1];
            }
        }
        return token;
    }
}
