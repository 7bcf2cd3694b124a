// Part of the Facebook Audience Network stand-in (not of its API): the loading that the stand-in
// NativeAd and InterstitialAd share. loadAd answers on the main thread with onAdLoaded, or with
// onError when AdSettings is set to fail.
package com.facebook.ads;

abstract class StandInAd implements Ad {

    final String placementId;
    AdListener adListener;
    boolean loaded;

    StandInAd(String placementId) {
        this.placementId = placementId;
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
                    adListener.onError(StandInAd.this, AdError.NO_FILL);
                } else {
                    adListener.onAdLoaded(StandInAd.this);
                }
            }
        });
    }
}
