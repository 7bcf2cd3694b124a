/*
 * Sends Google Analytics screen views and events. Each static sendViewTracker call builds a new
 * AnalyticsLabs. Its getTracker creates a fresh tracker, turns on exception reporting, advertising
 * id collection and automatic activity tracking, and stores it in the static tracker field. The
 * call then sends one hit.
 */
package com.pelnenex.percentiles.library;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsLabs extends Application {

    public enum TrackerName {
        APP_TRACKER,
        APS_TRACKER,
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    Context mCtx;

    public AnalyticsLabs(Context ctx){
        mCtx=ctx;
    }

    public AnalyticsLabs(){

    }

    public Tracker getTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // Queued hits are dispatched every 1800 seconds, that is, every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        // Every call creates a new tracker and overwrites the static field, so that field holds
        // the last tracker made.
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

      return tracker;
    }

    /**
     * Sends a screen view of the given screen name.
     */
    public static void sendViewTracker(Context ctx, String path){
        AnalyticsLabs gaInstance = new AnalyticsLabs(ctx);
        Tracker t = gaInstance.getTracker(ctx);
        t.setScreenName(path);
        // This builder adds no fields of its own, so the screen name set just above is what
        // identifies the view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * path sets the screen name and is not part of the event fields.
     */
    public static void sendViewTracker(Context ctx, String path, String action, String label, String category){
        AnalyticsLabs gaInstance = new AnalyticsLabs(ctx);
        Tracker t = gaInstance.getTracker(ctx);
        t.setScreenName(path);
        // The hit carries category, action and label.
        t.send(new HitBuilders.EventBuilder().setAction(action).setLabel(label).setCategory(category).build());

    }


}
