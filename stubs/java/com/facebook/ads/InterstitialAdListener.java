// Stand-in for the Facebook Audience Network's com.facebook.ads.InterstitialAdListener (not
// available here).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
