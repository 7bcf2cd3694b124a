// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (not available
// here). Nothing is sent anywhere: trackers record their hits in a static list that tests read
// with getStandInHits().
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private static final List<Map<String, String>> hits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private int localDispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Test control: every hit sent so far, oldest first. Keys: "&tid" tracking id, "&cd" screen
     * name, "&t" hit type ("event"), "&ec" category, "&ea" action, "&el" label.
     */
    public static List<Map<String, String>> getStandInHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** Test control: forgets the recorded hits. */
    public static void resetStandIn() {
        hits.clear();
    }

    static void record(Map<String, String> hit) {
        hits.add(Collections.unmodifiableMap(hit));
    }
}
