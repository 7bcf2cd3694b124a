// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (not available here):
// send() adds the screen name to the event and records it in GoogleAnalytics.getStandInHits().
// Nothing is collected beyond the hits, so the enable* switches keep nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("screen", screenName);
        GoogleAnalytics.record(hit);
    }
}
