// Stand-in for the Facebook Audience Network's com.facebook.ads.InterstitialAd (not available
// here). loadAd answers on the main thread (onAdLoaded, or onError when AdSettings is set to
// fail); show() reports onInterstitialDisplayed then onInterstitialDismissed. Nothing is drawn.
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
        AdSettings.logShown(getPlacementId());
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    ((InterstitialAdListener) adListener).onInterstitialDisplayed(InterstitialAd.this);
                }
                AdSettings.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            ((InterstitialAdListener) adListener).onInterstitialDismissed(InterstitialAd.this);
                        }
                    }
                });
            }
        });
        return true;
    }
}
