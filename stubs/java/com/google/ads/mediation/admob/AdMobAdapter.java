// Stand-in for Google's AdMob mediation adapter class com.google.ads.mediation.admob.AdMobAdapter
// (not available here); only used as the key of a network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
