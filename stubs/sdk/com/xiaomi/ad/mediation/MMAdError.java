/*
 * Stand-in for the Xiaomi mediation ads SDK (not served): an error of the ad service.
 */
package com.xiaomi.ad.mediation;

public class MMAdError {
    public int errorCode;
    public String errorMessage;
    /** The error code of the ad network behind the mediation, when one gave it. */
    public String externalErrorCode;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
