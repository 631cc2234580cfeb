package com.ralbevan.vn.service.network;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private String cipherHex = "87511bb51daa9b58bbec856e7714476991a130286f732ae9274ea10fb2c73f7f2bfe191024f3024ebdc2090b1313cd57";
    private String ivText = "bhdWOTabcd564321";
    private String keyText = "YOUR_AES_KEY_16B";
    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    public AesDecryptor() {
        // The IV and key use the platform default charset. AES needs 16 bytes for the IV and 16,
        // 24 or 32 bytes for the key.
        ivSpec = new IvParameterSpec(ivText.getBytes());
        keySpec = new SecretKeySpec(keyText.getBytes(), "AES");
        try {
            // If this fails, cipher stays null and every later decryptToBytes call throws a
            // NullPointerException.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public String decrypt() {
        // A null result from decryptToBytes makes this constructor throw a NullPointerException.
        return new String(decryptToBytes(cipherHex));
    }

    /**
     * Reads two hex digits per byte, so "0a1f" becomes {0x0a, 0x1f}. An odd trailing digit is
     * dropped, and non-hex characters throw NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    public byte[] decryptToBytes(String code) {
        // With NoPadding, the input must decode to a multiple of 16 bytes. Otherwise doFinal
        // throws and this method returns null.
        if (code == null || code.length() == 0) {
            return null;
        }
        byte[] decodedBytes = null;

        try {
            // The cipher is re-initialised on each call, so repeated decrypts start from the same
            // IV.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decodedBytes = cipher.doFinal(hexToBytes(code));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return decodedBytes;
    }
}
