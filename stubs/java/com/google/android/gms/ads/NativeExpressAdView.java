// Stand-in for Google Mobile Ads' com.google.android.gms.ads.NativeExpressAdView (not available
// here). A plain View: once loaded it takes the AdSize height and draws a solid placeholder with
// its ad unit id; a failed load (MobileAds set to fail) calls onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A plain View that draws a grey placeholder, unlike the real class, which is a ViewGroup that
 * shows ad content fetched over the network.
 */
public class NativeExpressAdView extends View {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loaded;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public boolean isStandInLoaded() {
        return loaded;
    }

    /**
     * Nothing is fetched and the request argument is ignored; the load succeeds unless
     * MobileAds.setStandInFailing(true) was called.
     */
    public void loadAd(AdRequest request) {
        MobileAds.loadStandIn(adUnitId, new MobileAds.StandInLoad() {
            @Override
            public void done(boolean ok) {
                loaded = ok;
                requestLayout();
                invalidate();
                MobileAds.notifyStandIn(adListener, ok);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width;
        if (adSize == null || adSize.getWidth() == AdSize.FULL_WIDTH) {
            width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec);
        }
        int height = 0;
        if (loaded && adSize != null) {
            height = resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) {
            return;
        }
        canvas.drawColor(Color.rgb(224, 224, 224));
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        canvas.drawText("Ad: " + adUnitId, getPaddingLeft() + 8, getHeight() / 2f, paint);
    }
}
