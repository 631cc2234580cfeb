package com.ralbevan.vn.service;

/**
 * The outcome of an HttpClient request: code 100 with the trimmed body, or an error code with its
 * message and no body.
 */
public class ApiResponse {
    private int code;
    private String message;
    private String data;

    public ApiResponse() {
    }

    public ApiResponse(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
