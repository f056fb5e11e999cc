// Stand-in for Google Mobile Ads (not served here): an ad request. Every request is answered with
// a blank ad, so the test devices it names change nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error a request for an empty ad unit id fails with. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
