/*
 * Loads and shows AdMob and Facebook ads: interstitials gated by a stored due date or by a per-key
 * call counter, a rewarded video, and native ads placed in a caller's LinearLayout. The preference
 * key date_get_ads is the shared schedule. The by-day methods seed it on their first call, and a
 * successful interstitial load through loadAds with dailyAds true, loadInterstitialFacebook or
 * loadInterstitialAdmob rewrites it with getDatAddNow(1). The Facebook methods walk a placement
 * array from index 0, making one more request per error, and fall back to AdMob once the array is
 * used up. Loading is asynchronous, so ads are shown from listener callbacks.
 */
package com.pelnenex.percentiles.library;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelnenex.percentiles.R;

/**
 * All members are static, so nothing is kept per instance; state that must outlive a call lives in
 * preference values read and written through CommonHLS.
 */
public class CommonAds {

    //ads
    public static String[] FACEBOOK_NATIVE_1 = new String[]{"YOUR_FACEBOOK_PLACEMENT_ID_1","YOUR_FACEBOOK_PLACEMENT_ID_2","YOUR_FACEBOOK_PLACEMENT_ID_3"};
    /**
     * Each placement array is an ordered fallback list: the Facebook loaders start at index 0 and
     * move to the next entry on error, so an empty array fails at index 0.
     */
    public static String[] FACEBOOK_NATIVE_2 = new String[]{"YOUR_FACEBOOK_PLACEMENT_ID_4","YOUR_FACEBOOK_PLACEMENT_ID_5","YOUR_FACEBOOK_PLACEMENT_ID_6"};
    public static String[] FACEBOOK_NATIVE_3 = new String[]{"YOUR_FACEBOOK_PLACEMENT_ID_7","YOUR_FACEBOOK_PLACEMENT_ID_8","YOUR_FACEBOOK_PLACEMENT_ID_9"};
    public static String[] FACEBOOK_INTERSTITIAL_1 = new String[]{"YOUR_FACEBOOK_PLACEMENT_ID_10","YOUR_FACEBOOK_PLACEMENT_ID_11","YOUR_FACEBOOK_PLACEMENT_ID_12"};
    /**
     * Native AdMob unit that loadNativeFacebook uses once every Facebook placement has failed.
     */
    public static String ADMOB_NATIVE_EPISODES_1 = "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
    /**
     * Interstitial AdMob unit that loadInterstitialFacebook falls back to once every placement has
     * errored.
     */
    public static String ADMOB_INTERSTITIAL_EPISODES_1 = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

    /**
     * When true, the AdMob native and interstitial requests and the Facebook ads register the
     * device from CommonHLS.getDeviceId as a test device, and loadInterstitialByDay skips its date
     * check; loadAds and loadAdsRewards do not read it.
     */
    private static Boolean debugMode = false;


    /**
     * Builds an empty vertical container, as wide as its parent and as tall as its content. It has
     * no parent yet, so the caller must add it to a view tree.
     */
    public static LinearLayout getLayoutForAds(Context context){
        LinearLayout mAdsLayout = new LinearLayout(context);
        LinearLayout.LayoutParams adsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mAdsLayout.setLayoutParams(adsLayoutParams);
        mAdsLayout.setOrientation(LinearLayout.VERTICAL);
        return mAdsLayout;
    }

    /**
     * Counts calls under the preference key sAdsCounter and loads an interstitial once the stored
     * count has reached counter. For example, with counter 3 and a stored 0, calls one to three
     * store 1, 2 and 3, and the fourth call finds 3 not below 3 and loads. The count is not reset
     * here. loadAds resets only the keys ads_chart and ads_task when the ad closes, so under any
     * other key every later call loads.
     */
    public static void loadAdsInterstitial(final Context ctx,final String sAdsCounter, final Integer counter){

        String sDateLastAds = CommonHLS.getPreferenceByKey(ctx, "date_get_ads", "");
        // The regex "" matches only the empty default, so counting starts only after a by-day
        // method has stored a due date.
        if (!sDateLastAds.matches("")) {
            Integer adsCounter = CommonHLS.getIntByKey(ctx, sAdsCounter, 0);
            if (adsCounter < counter) {
                adsCounter++;
                CommonHLS.setPreferenceIntByKey(ctx, sAdsCounter, adsCounter);

            } else {
                //ads interstitial
                loadAds(ctx, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID",false, sAdsCounter);

            }
        }
    }
    /**
     * The first call only schedules: it stores a date two days ahead (getDatAddNow(2)) and shows
     * nothing. Later calls load an ad once compareDateHour reports that the stored date has been
     * reached.
     */
    public static void loadAdsByDay(final Context c){

            //ini ads
            String dateLastAds = CommonHLS.getPreferenceByKey(c, "date_get_ads", "");
            // An empty value means no date has been stored yet, as on the first run.
            if (dateLastAds.matches("")) {
                CommonHLS.setPreferenceByKey(c, "date_get_ads", CommonHLS.getDatAddNow(2));
            } else {
                if (CommonHLS.compareDateHour(dateLastAds, CommonHLS.datetimeNow())) {

                    // A different ad unit is used on Wi-Fi. Both branches pass dailyAds=true, so a
                    // successful load pushes the next date ahead by getDatAddNow(1).
                    if (CommonHLS.checkWifiConnection(c)) {
                        loadAds(c,"YOUR_ADMOB_WIFI_INTERSTITIAL_AD_UNIT_ID",true,"ads_day");
                    } else {
                        //ads interstitial
                        loadAds(c,"YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID",true,"ads_day");
                    }
                    //end check connection

                }
            }
            //end add

    }

    public static void loadAdsRewards(final Context c) {

        // The app ID is set on every call before the rewarded instance is fetched.
        MobileAds.initialize(c, "YOUR_ADMOB_APP_ID");
        // The rewarded instance is shared, so each call loads into the same object.
        final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(c);

        Bundle extras = new Bundle();
        // Passes the _noRefresh flag to AdMob through the adapter's network extras.
        extras.putBoolean("_noRefresh", true);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        mAd.loadAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID", adRequest);

        // loadAd is asynchronous, so right after the call isLoaded is normally false. Only an ad
        // cached by an earlier load is shown here; a new one is shown by the listener below.
        if (mAd.isLoaded()) {
            mAd.show();
        }

        // The listener is attached after loadAd. It still hears of the load, which completes
        // asynchronously, later on the main thread.
        RewardedVideoAdListener listener = new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem reward) {
                // Reports the reward's type and amount in a toast; no reward is stored.
                Toast.makeText(c, "onRewarded! currency: " + reward.getType() + "  amount: " +
                        reward.getAmount(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Toast.makeText(c, "onRewardedVideoAdLeftApplication",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Toast.makeText(c, "onRewardedVideoAdClosed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Toast.makeText(c, "onRewardedVideoAdFailedToLoad", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Toast.makeText(c, "onRewardedVideoAdLoaded", Toast.LENGTH_SHORT).show();
                // Shows the ad as soon as it loads, so each load that succeeds while this listener
                // is attached is displayed.
                mAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Toast.makeText(c, "onRewardedVideoAdOpened", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoStarted() {
                Toast.makeText(c, "onRewardedVideoStarted", Toast.LENGTH_SHORT).show();
            }
        };
        // Because the instance is shared, this replaces any listener set by an earlier call.
        mAd.setRewardedVideoAdListener(listener);
    }

    /**
     * Loads an AdMob interstitial and shows it as soon as it loads. When dailyAds is true, the
     * next daily ad is rescheduled only after a successful load, so a failed load leaves the date
     * due and the next call retries.
     */
    public static void loadAds(final Context ctx, String adsId, final Boolean dailyAds, final String sAdsCounter) {

        // A new interstitial is made per call, and only the listener below keeps a reference to
        // it.
        final InterstitialAd mInterstitialAd = new InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId(adsId);

        // locationCurrent is not attached to the request built below; bundle is, as AdMob's extras.
        LocationManager locationCurrent = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_designed_for_families", true);

        AdRequest adRequestInt = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
        mInterstitialAd.loadAd(adRequestInt);
        // The listener is attached after loadAd. Loading finishes later through a callback, so a
        // successful load still reaches onAdLoaded.
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // The ad is shown at once on load, and only then is the due date pushed ahead.
                mInterstitialAd.show();
                if (dailyAds) {
                    CommonHLS.setPreferenceByKey(ctx, "date_get_ads", CommonHLS.getDatAddNow(1));
                }
            }

            @Override
            public void onAdClosed() {

                    // These two counters are zeroed whichever counter key or daily schedule led to
                    // this ad, so loadAdsInterstitial starts counting again from 0 for those keys.
                    CommonHLS.setPreferenceIntByKey(ctx, "ads_chart", 0);
                    CommonHLS.setPreferenceIntByKey(ctx, "ads_task", 0);

            }
        });
    }

    /**
     * Adds the inflated admob_native_ads layout to the container and puts a full-width, 300 dp
     * high NativeExpressAdView inside it. Views already in the container are not removed, so each
     * call appends another ad.
     */
    public static void loadNativeAdmob(final Context context
            , String adsId , final LinearLayout nativeAdContainer)
    {
        //ini add admob native
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false, inflate returns the layout's own root, which must be a
        // LinearLayout for the cast to succeed.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.admob_native_ads, nativeAdContainer, false);
        nativeAdContainer.addView(adView);

        NativeExpressAdView nativeAd =
                new NativeExpressAdView(context);
        nativeAd.setAdUnitId(adsId);
        nativeAd.setAdSize(new AdSize(AdSize.FULL_WIDTH, 300));

        adView.addView(nativeAd);

        AdRequest.Builder adRequest = new AdRequest.Builder();
        if(debugMode)
            adRequest.addTestDevice(CommonHLS.getDeviceId(context));
        nativeAd.loadAd(adRequest.build());

        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed load hides the whole container, including anything else in it. Nothing
                // here makes it visible again.
                nativeAdContainer.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Shows the native ad from placementIds[iStringPointer]. The pointer must be a valid index. Each
     * error recurses with pointer+1, so at most placementIds.length Facebook requests are made before
     * AdMob is tried.
     */
    public static void loadNativeFacebook(final Context mContext
            ,final String[] placementIds,final LinearLayout nativeAdContainer, final int iStringPointer) {
        final NativeAd nativeAd = new NativeAd(mContext, placementIds[iStringPointer]);

        if(debugMode)
            AdSettings.addTestDevice(CommonHLS.getDeviceId(mContext));

        // Clearing before each attempt means a fallback request starts with an empty container;
        // views are added only on a successful load.
        nativeAdContainer.removeAllViews();

        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // With three placements, a failure at 0 tries 1, then 2; at 2, 3 is not below 3,
                // so the AdMob native unit is tried.
                if ((iStringPointer+1)<placementIds.length){ // try load next add in array
                    loadNativeFacebook(mContext,placementIds,nativeAdContainer,iStringPointer+1);
                } else{ //load admob add
                    loadNativeAdmob(mContext,ADMOB_NATIVE_EPISODES_1,nativeAdContainer);
                }

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Callbacks for any other ad object are ignored.
                if (ad != nativeAd){
                    return;
                }
                AdChoicesView adChoicesView = new AdChoicesView(mContext, nativeAd, true);
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // The ad layout is inflated with attachToRoot false and then added by hand, so its
                // root must be a LinearLayout.
                LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.facebook_native_ads, nativeAdContainer, false);
                nativeAdContainer.addView(adView);

                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
                Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

                // The text views are filled straight from the loaded ad's fields.
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdBody.setText(nativeAd.getAdBody());

                NativeAd.Image adIcon = nativeAd.getAdIcon();
                // The icon image is fetched and set on the view asynchronously.
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
                nativeAdMedia.setNativeAd(nativeAd);

                if (adChoicesView == null) {
                    adChoicesView = new AdChoicesView(mContext, nativeAd, true);
                    adView.addView(adChoicesView, 0);
                }

                // Registers the whole inflated layout, so a click anywhere in it is handled by the
                // ad.
                nativeAd.registerViewForInteraction(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    /**
     * Convenience entry that starts the fallback walk at the first placement.
     */
    public static void loadNativeFacebook(final Context mContext
            ,final String[] placementIds,final LinearLayout nativeAdContainer){
        loadNativeFacebook(mContext,placementIds,nativeAdContainer,0);
    }

    //----------interstitial ads----------------------//
    public static void loadInterstitialByDay(final Context c) {

        // Reads the same date_get_ads schedule that loadAdsByDay and loadAdsInterstitial use.
        String dateLastAds = CommonHLS.getPreferenceByKey(c, "date_get_ads", "");
        // Same scheduling as loadAdsByDay: the first call only stores a date two days ahead.
        if (dateLastAds.matches("")) {
            CommonHLS.setPreferenceByKey(c, "date_get_ads", CommonHLS.getDatAddNow(2));
        } else {
            // With debugMode true, a load is attempted on every call once a date exists, whatever
            // its value.
            if (CommonHLS.compareDateHour(dateLastAds, CommonHLS.datetimeNow())
            || (debugMode)) {
                // Facebook interstitial placements are tried first, in array order, with AdMob as
                // the last fallback.
                loadInterstitialFacebook(c,FACEBOOK_INTERSTITIAL_1,0);
            }
        }

    }


    /**
     * Loads the interstitial at placementIds[iStringPointer], so the pointer must be a valid
     * index. Each error retries with the next index, and after the last one the AdMob interstitial
     * unit is tried.
     */
    public static void loadInterstitialFacebook(final Context mContext, final String[] placementIds, final int iStringPointer){


        final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(mContext, placementIds[iStringPointer]);


        if(debugMode)
            AdSettings.addTestDevice(CommonHLS.getDeviceId(mContext));

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // With three placements, errors at 0, 1 and 2 lead to the AdMob unit, because 3 is
                // not below 3.
                if ((iStringPointer+1)<placementIds.length){ // try load next add in array
                    loadInterstitialFacebook(mContext,placementIds,iStringPointer+1);
                } else{ //load admob add
                    loadInterstitialAdmob(mContext,ADMOB_INTERSTITIAL_EPISODES_1);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
                // The date is moved only on a successful load, so if every placement and AdMob
                // fail the date stays due and the next by-day call retries.
                CommonHLS.setPreferenceByKey(mContext, "date_get_ads", CommonHLS.getDatAddNow(1));

            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Starts the placement walk at index 0.
     */
    public static void loadInterstitialFacebook(Context mContext, String[] placementIds){
        loadInterstitialFacebook(mContext,placementIds,0);
    }

    /**
     * Unlike loadAds, it sends no families extras bundle, honours debugMode, always reschedules
     * the due date on load and resets no counters on close.
     */
    public static void loadInterstitialAdmob(final Context ctx, String adsId) {

        final InterstitialAd mInterstitialAd = new InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId(adsId);

        AdRequest.Builder adRequest = new AdRequest.Builder();

        if(debugMode)
            adRequest.addTestDevice(CommonHLS.getDeviceId(ctx));

        mInterstitialAd.loadAd(adRequest.build());
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
                // A successful fallback load reschedules the daily date just as a Facebook load
                // does.
                CommonHLS.setPreferenceByKey(ctx, "date_get_ads", CommonHLS.getDatAddNow(1));


            }

        });
    }


}
