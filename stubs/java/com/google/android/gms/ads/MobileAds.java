// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not available here). Also
// holds the stand-in's test controls for AdMob (a log of requested and shown ad unit ids, and a
// switch that makes every request fail) and the loading that the stand-in ads share.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAds {

    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean failing;
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    /** The stand-in needs no app id, so initialising does nothing. */
    public static void initialize(Context context, String applicationCode) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    /** Test control: true makes every AdMob request fail with AdRequest.ERROR_CODE_NO_FILL. */
    public static void setStandInFailing(boolean fail) {
        failing = fail;
    }

    /** Test control: ad unit ids of every AdMob request, in order (interstitial, native, rewarded). */
    public static List<String> getStandInRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test control: ad unit ids of the interstitials and rewarded videos shown, in order. */
    public static List<String> getStandInShown() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }

    /** Test control: clears the logs and the failing switch. */
    public static synchronized void resetStandIn() {
        requests.clear();
        shown.clear();
        failing = false;
        rewardedVideoAd = null;
    }

    /** Used by the stand-in ads: logs a shown interstitial or rewarded video. */
    public static void logStandInShown(String adUnitId) {
        shown.add(adUnitId);
    }

    /** Used by the stand-in ads: runs r on the main thread, after the current call returns. */
    public static void postStandIn(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Used by the stand-in ads: what a load tells its ad on the main thread. */
    public interface StandInLoad {
        void done(boolean loaded);
    }

    /** Used by the stand-in ads: logs the request, then on the main thread tells whether it loaded. */
    public static void loadStandIn(String adUnitId, final StandInLoad load) {
        requests.add(adUnitId);
        final boolean fail = failing;
        postStandIn(new Runnable() {
            @Override
            public void run() {
                load.done(!fail);
            }
        });
    }

    /** Used by the stand-in ads: tells the listener, if any, how a load went. */
    public static void notifyStandIn(AdListener listener, boolean loaded) {
        if (listener == null) {
            return;
        }
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
