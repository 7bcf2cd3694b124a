// Stand-in for the Facebook Audience Network's internal class com.facebook.ads.internal.f.n (not
// available here). The SDK classes com.facebook.ads.internal.i.d.a.{b..h} in src/main extend it
// and use nothing from it, so it is empty.
package com.facebook.ads.internal.f;

public class n {
}
