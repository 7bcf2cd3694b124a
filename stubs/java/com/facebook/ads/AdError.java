// Stand-in for the Facebook Audience Network's com.facebook.ads.AdError (not available here): the
// stand-in reports every failed request with NO_FILL.
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
