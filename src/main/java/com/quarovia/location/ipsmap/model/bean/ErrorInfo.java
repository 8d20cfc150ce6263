package com.quarovia.location.ipsmap.model.bean;

/**
 * An error code with its message, reported through ErrorListener.
 */
public class ErrorInfo {
    private int code;
    private String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message='" + message + "'}";
    }
}
