// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd (not available here).
// loadAd answers on the main thread (onAdLoaded, or onAdFailedToLoad when MobileAds is set to
// fail); show() logs the shown ad unit in MobileAds, then reports onAdClosed. Nothing is drawn.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.loadStandIn(adUnitId, new MobileAds.StandInLoad() {
            @Override
            public void done(boolean ok) {
                loaded = ok;
                MobileAds.notifyStandIn(adListener, ok);
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.logStandInShown(adUnitId);
        // Unlike a real interstitial, onAdClosed follows right after show() returns, with no user
        // closing anything.
        MobileAds.postStandIn(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
