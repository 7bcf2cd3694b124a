// Stand-in for the Facebook Audience Network's com.facebook.ads.Ad (not available here).
package com.facebook.ads;

public interface Ad {

    String getPlacementId();
}
