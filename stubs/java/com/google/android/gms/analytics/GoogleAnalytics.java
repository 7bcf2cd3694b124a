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

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private static final List<Map<String, String>> hits =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Hits are recorded at once, so there is no period to keep. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    /**
     * The id is ignored here; real trackers send hits to the property it names.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * Test control: every hit sent so far, oldest first. Keys: "screen", "type" ("event" or
     * "screenview"), and the event's "category", "action" and "label" where they were set.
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
