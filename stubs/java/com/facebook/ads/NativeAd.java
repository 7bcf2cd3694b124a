// Stand-in for the Facebook Audience Network's com.facebook.ads.NativeAd (not available here).
// loadAd answers on the main thread with a placeholder ad whose texts are derived from the
// placement id and whose images are plain colours (no download); or with onError when AdSettings
// is set to fail.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

public class NativeAd extends StandInAd {

    public static class Image {
        private final int color;

        Image(int color) {
            this.color = color;
        }

        /** The solid colour the stand-in draws in place of the picture. */
        public int getColor() {
            return color;
        }
    }

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public String getAdTitle() {
        return loaded ? "Stand-in ad " + placementId : null;
    }

    public String getAdBody() {
        return loaded ? "Placeholder ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn more" : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Sponsored" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image(Color.rgb(66, 103, 178)) : null;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image(Color.rgb(200, 200, 200)) : null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image != null && imageView != null) {
            imageView.setImageDrawable(new ColorDrawable(image.getColor()));
        }
    }

    /** The app does nothing on a click, so the stand-in wires none. */
    public void registerViewForInteraction(View view) {
    }
}
