/*
 * Holds one operation's outcome, built only through the static factories: Success sets success and
 * data, while Error builds an APIError from the code, message and detail.
 */
package com.gallaria.cisframework;

/**
 * The outcome of an operation as the engine reads it: success, the data, or the error.
 */
public class APIResult<T> {
    public boolean success;
    public T data;
    public APIError error;

    public static <T> APIResult<T> Success() {
        return Success(null);
    }

    public static <T> APIResult<T> Success(T data) {
        APIResult<T> result = new APIResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> APIResult<T> Error(int code, String msg) {
        return Error(code, msg, 0, null);
    }

    public static <T> APIResult<T> Error(int code, String msg, long detail) {
        return Error(code, msg, detail, null);
    }

    /**
     * success is never set here, so it keeps its default false, yet data may still carry a value,
     * as CISUnitTest does with Touched.
     */
    public static <T> APIResult<T> Error(int code, String msg, long detail, T data) {
        APIResult<T> result = new APIResult<>();
        result.error = APIError.create(code, msg, detail);
        result.data = data;
        return result;
    }
}
