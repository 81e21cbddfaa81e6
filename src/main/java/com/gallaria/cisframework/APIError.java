package com.gallaria.cisframework;

/**
 * code is the protocol's error code, detail the code the SDK itself gave.
 */
public class APIError {
    public int code;
    public String msg;
    public long detail;

    public static APIError create(int code, String msg, long detail) {
        APIError error = new APIError();
        error.code = code;
        error.msg = msg;
        error.detail = detail;
        return error;
    }
}
