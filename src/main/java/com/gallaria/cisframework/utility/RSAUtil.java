package com.gallaria.cisframework.utility;

/**
 * Stands in for the maker's signature check of the hidden CISFrameworkData config: it refuses
 * every signature.
 */
public class RSAUtil {
    public static boolean rsaVerify(String data, String sign) {
        return false;
    }
}
