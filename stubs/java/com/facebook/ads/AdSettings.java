// Stand-in for the Facebook Audience Network's com.facebook.ads.AdSettings (not available here).
// Also holds the stand-in's test controls for Facebook ads: a log of requested and shown
// placement ids, and a switch that makes every request fail with AdError.NO_FILL.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdSettings {

    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean failing;

    private AdSettings() {
    }

    /** Every stand-in request is a test request, so the device is not kept. */
    public static void addTestDevice(String deviceIdHash) {
    }

    /** Test control: true makes every Facebook ad request fail (onError with AdError.NO_FILL). */
    public static void setStandInFailing(boolean fail) {
        failing = fail;
    }

    static boolean isStandInFailing() {
        return failing;
    }

    /** Test control: placement ids of every Facebook ad request (native and interstitial), in order. */
    public static List<String> getStandInRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test control: how many requests asked for this placement id. */
    public static int getStandInRequestCount(String placementId) {
        return Collections.frequency(getStandInRequests(), placementId);
    }

    /** Test control: placement ids of the interstitials shown, in order. */
    public static List<String> getStandInShown() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }

    /** Test control: clears the logs and the failing switch. */
    public static void resetStandIn() {
        requests.clear();
        shown.clear();
        failing = false;
    }

    static void logRequest(String placementId) {
        requests.add(placementId);
    }

    static void logShown(String placementId) {
        shown.add(placementId);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
