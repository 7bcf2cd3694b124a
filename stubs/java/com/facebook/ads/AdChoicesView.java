// Stand-in for the Facebook Audience Network's com.facebook.ads.AdChoicesView (not available
// here): a plain View (the app creates one but never attaches it).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
