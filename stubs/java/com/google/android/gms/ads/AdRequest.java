// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (not available here): the
// stand-in ad views fill any request with a placeholder ad, so the builder keeps nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    /** Error code the stand-in reports when a test makes requests fail. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
