// Stand-in for the Facebook Audience Network's com.facebook.ads.InterstitialAd (not available
// here). loadAd answers on the main thread (onAdLoaded, or onError when AdSettings is set to
// fail); show() reports onInterstitialDisplayed then onInterstitialDismissed. Nothing is drawn.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.adListener = listener;
    }

    public void loadAd() {
        AdSettings.logRequest(placementId);
        final boolean fail = AdSettings.isStandInFailing();
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                loaded = !fail;
                if (adListener == null) {
                    return;
                }
                if (fail) {
                    adListener.onError(InterstitialAd.this, AdError.NO_FILL);
                } else {
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        AdSettings.logShown(placementId);
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onInterstitialDisplayed(InterstitialAd.this);
                }
                AdSettings.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onInterstitialDismissed(InterstitialAd.this);
                        }
                    }
                });
            }
        });
        return true;
    }
}
