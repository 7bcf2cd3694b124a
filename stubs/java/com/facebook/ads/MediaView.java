// Stand-in for the Facebook Audience Network's com.facebook.ads.MediaView (not available here): a
// plain View, inflated from layouts, that fills itself with the colour of the ad's cover image.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {

    private NativeAd nativeAd;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        this.nativeAd = ad;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        NativeAd.Image cover = nativeAd != null ? nativeAd.getAdCoverImage() : null;
        if (cover != null) {
            canvas.drawColor(cover.getColor());
        }
    }
}
