/*
 * Stand-in for the Facebook Audience Network SDK, which is not served here: a network that always
 * fills, with no network access. Only the members that the app calls.
 */
package com.facebook.ads;

public class AdError {
    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
