// Stand-in of Facebook Audience Network (com.facebook.ads), not the real SDK.
package com.facebook.ads;

/** Why a load failed. */
public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
