// Stand-in for the Facebook Audience Network's com.facebook.ads.Ad (not available here): the
// common type of the ads that the listeners are given.
package com.facebook.ads;

public interface Ad {
}
