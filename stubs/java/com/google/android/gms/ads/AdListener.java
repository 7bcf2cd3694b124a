// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not available here):
// callbacks with empty defaults, called on the main thread by the stand-in ads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
