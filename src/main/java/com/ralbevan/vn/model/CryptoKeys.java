/*
 * Holds an iv string and a key string, both set by the constructor and replaceable later through
 * their setters.
 */
package com.ralbevan.vn.model;

public class CryptoKeys {
    private String iv;
    private String key;

    public CryptoKeys(String iv, String key) {
        this.iv = iv;
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
