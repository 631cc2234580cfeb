/*
 * Holds one form field's name and value, set at construction and never changed by the shown code,
 * which HttpConnector URL-encodes into name=value text.
 */
package com.ralbevan.vn.service;

/**
 * One form field of a request.
 */
public class RequestParam {
    private String name;
    private String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
