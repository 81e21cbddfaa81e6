package com.gallaria.cisframework.utility;

/**
 * Stands in for the maker's codec of the hidden CISFrameworkData config, which this project
 * does not decode: it returns no plain text, so CISApplication logs and starts with an empty
 * config.
 */
public class AESUtil {
    public static byte[] aesDecrypt(String encrypted) {
        return new byte[0];
    }
}
