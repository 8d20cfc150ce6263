/*
 * Checked exception carrying an underlying cause plus an integer code that callers read with
 * getCode.
 */
package com.quarovia.location.ipsmap.utils;

public class IpsException extends Exception {

    private final int code;
    private String msg;

    public IpsException(Throwable paramThrowable, int code) {
        super(paramThrowable);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

}
