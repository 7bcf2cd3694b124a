// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardedVideoAd (not available
// here). loadAd is logged in MobileAds and completes on the main thread, where the listener hears
// how it went; show() only logs.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {

    private String adUnitId;
    private boolean loaded;
    private RewardedVideoAdListener listener;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        MobileAds.loadStandIn(adUnitId, new MobileAds.StandInLoad() {
            @Override
            public void done(boolean ok) {
                loaded = ok;
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * No listener callback follows, so onRewarded and onRewardedVideoAdClosed never fire here,
     * unlike a real video.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            MobileAds.logStandInShown(adUnitId);
        }
    }
}
