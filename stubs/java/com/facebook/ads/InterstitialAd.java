// Stand-in for the Facebook Audience Network's com.facebook.ads.InterstitialAd (not available
// here). loadAd answers on the main thread (onAdLoaded, or onError when AdSettings is set to
// fail); show() only logs the shown placement in AdSettings. Nothing is drawn.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        // This never calls onInterstitialDisplayed or onInterstitialDismissed, unlike the SDK.
        AdSettings.logShown(placementId);
        return true;
    }
}
