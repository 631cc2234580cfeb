package com.ralbevan.vn.util;

import android.util.Base64;

import com.ralbevan.vn.model.CryptoKeys;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
    public static String decryptBase64Aes(String data, CryptoKeys keys) {
        String output = "";
        try {
            // The IV bytes are taken as UTF-8, but the key bytes use the platform default charset.
            IvParameterSpec ivSpec = new IvParameterSpec(keys.getIv().getBytes("UTF-8"));
            SecretKeySpec keySpec = new SecretKeySpec(keys.getKey().getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // With NoPadding, the decoded bytes must be a multiple of 16. Any trailing fill bytes
            // stay in the output.
            byte[] plainBytes = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            output = new String(plainBytes, "UTF8");
        } catch (Exception e) {
            // Any failure, including null keys, returns "" instead of throwing.
            System.out.println(e.toString());
        }
        return output;
    }
}
