package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.PercentilesGraphActivity;
import com.pelnenex.percentiles.activities.PhysicalAreaTaskActivity;
import com.pelnenex.percentiles.adapters.AgendaJSONAdapter;
import com.pelnenex.percentiles.adapters.EpisodesJSONAdapter;
import com.pelnenex.percentiles.library.AnalyticsLabs;
import com.pelnenex.percentiles.library.CommonAds;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONDBModel;
import com.pelnenex.percentiles.library.JSONParser;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Native ads in the Measurements and Agenda lists, the interstitial by day after saving a
 * measurement and on opening a chart, and the analytics hits, all through the ad and analytics
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AdsTest {

    /**
     * Tests compare against these arrays rather than literal ids, so they follow any change to the
     * placements in CommonAds.
     */
    static final String[] NATIVE_1 = CommonAds.FACEBOOK_NATIVE_1;
    static final String[] INTERSTITIAL = CommonAds.FACEBOOK_INTERSTITIAL_1;

    // Also after each test, so that no other test class meets a failing stand-in.
    @Before
    @After
    public void resetStandIns() {
        AdSettings.resetStandIn();
        MobileAds.resetStandIn();
        GoogleAnalytics.resetStandIn();
    }

    @Test
    public void measurementsListShowsNativeAds() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        String childId = AppTestSupport.addChild("Leo", "0", "2021-03-10").getString("id");
        kids.cleanBlockCharts();
        for (int i = 0; i < 5; i++)
            AppTestSupport.saveMeasurement(childId, String.valueOf(90 + i));
        kids.reloadEvents();
        final ListView list = (ListView) kids.findViewById(R.id.listEpisodes);
        // The list fills from an asynchronous server load, and settle then lets the ad loads
        // finish.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        AppTestSupport.settle();

        // Row 0 carries the first Facebook placement's ad; row 1 has no ad slot.
        assertEquals("Stand-in ad " + NATIVE_1[0], adTitle(row(list, 0)));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.layoutFacebookAds).getVisibility());
        // With more than 4 rows the second placement set fills row 4.
        assertEquals("Stand-in ad " + CommonAds.FACEBOOK_NATIVE_2[0], adTitle(row(list, 4)));
        // While Facebook answers, AdMob is never asked.
        assertEquals(0, MobileAds.getStandInRequests().size());

        // An adapter given the five rows at once has the row-4 ad too, in either list.
        View row4 = new EpisodesJSONAdapter(kids, rows("cacheListEpisodes")).getView(4, null, list);
        AppTestSupport.settle();
        assertEquals("Stand-in ad " + CommonAds.FACEBOOK_NATIVE_2[0], adTitle(row4));
        for (int i = 0; i < 5; i++)
            saveAppointment(childId, "Check-up " + i);
        kids.reloadAgenda();
        // Waits on the cache, which is written only when the server list arrives.
        AppTestSupport.waitFor(() -> rows("cacheListAgenda").size() == 5);
        row4 = new AgendaJSONAdapter(kids, rows("cacheListAgenda")).getView(4, null, list);
        AppTestSupport.settle();
        assertEquals("Stand-in ad " + CommonAds.FACEBOOK_NATIVE_2[0], adTitle(row4));
    }

    @Test
    public void rewardedAdIsShownOnceLoaded() {
        CommonAds.loadAdsRewards(RuntimeEnvironment.getApplication());
        AppTestSupport.settle();
        // The rewarded ad is shown as soon as its load completes, with no further call.
        assertEquals(Arrays.asList("YOUR_ADMOB_REWARDED_AD_UNIT_ID"), MobileAds.getStandInShown());
    }

    @Test
    public void agendaAdsFallBackThroughPlacementsToAdMob() throws Exception {
        // Set before start so that the first ads of both lists fail.
        AdSettings.setStandInFailing(true);
        KidsActivity kids = AppTestSupport.startAsGuest();
        // Both lists asked for every Facebook placement in order, then for the AdMob native ad.
        assertEquals(Arrays.asList(NATIVE_1[0], NATIVE_1[0], NATIVE_1[1], NATIVE_1[1], NATIVE_1[2], NATIVE_1[2]),
                AdSettings.getStandInRequests());
        assertEquals(Arrays.asList(CommonAds.ADMOB_NATIVE_EPISODES_1, CommonAds.ADMOB_NATIVE_EPISODES_1),
                MobileAds.getStandInRequests());

        String childId = AppTestSupport.addChild("Ada", "1", "2022-05-01").getString("id");
        for (int i = 0; i < 5; i++)
            saveAppointment(childId, "Check-up " + i);
        // AdMob fails too for the row-4 ad, so its slot is hidden.
        MobileAds.setStandInFailing(true);
        kids.reloadAgenda();
        final ListView list = (ListView) kids.findViewById(R.id.listAgenda);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        AppTestSupport.settle();

        NativeExpressAdView admob = findAdMob(row(list, 0).findViewById(R.id.layoutFacebookAds));
        assertEquals(CommonAds.ADMOB_NATIVE_EPISODES_1, admob.getAdUnitId());
        assertTrue(admob.isStandInLoaded());
        String[] second = CommonAds.FACEBOOK_NATIVE_2;
        // Indexes 6 to 8 follow the six startup requests: the row-4 ad runs through the whole
        // second set.
        assertEquals(Arrays.asList(second[0], second[1], second[2]), AdSettings.getStandInRequests().subList(6, 9));
        ViewGroup slot = (ViewGroup) row(list, 4).findViewById(R.id.layoutFacebookAds);
        assertEquals(View.GONE, slot.getChildAt(0).getVisibility());
    }

    @Test
    public void savingMeasurementShowsInterstitialByDay() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        AppTestSupport.addChild("Noa", "1", "2021-09-20");
        kids.cleanBlockCharts();

        // The first save only schedules the interstitial two days ahead.
        saveMeasurementInForm(kids, "80");
        assertEquals(48, hoursAhead());
        assertEquals(0, AdSettings.getStandInRequestCount(INTERSTITIAL[0]));

        // Once the date is due, the next save shows the Facebook interstitial and moves the date a day on.
        CommonHLS.setPreferenceByKey(kids, "date_get_ads", CommonHLS.getDatAddNow(-1));
        saveMeasurementInForm(kids, "81");
        assertEquals(Arrays.asList(INTERSTITIAL[0]), AdSettings.getStandInShown());
        assertEquals(24, hoursAhead());

        // Not due again: no request.
        saveMeasurementInForm(kids, "82");
        // Still 1, so the third save made no request.
        assertEquals(1, AdSettings.getStandInRequestCount(INTERSTITIAL[0]));
    }

    @Test
    public void openingChartFallsBackThroughInterstitialPlacements() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        AppTestSupport.addChild("Teo", "0", "2020-11-02");
        kids.cleanBlockCharts();
        // Made due and failing before either opening, so that only the second opening reaches the
        // fallback chain.
        CommonHLS.setPreferenceByKey(kids, "date_get_ads", CommonHLS.getDatAddNow(-1));
        AdSettings.setStandInFailing(true);

        // The first opening shows the chart's help instead of an ad.
        openWeightChart(kids);
        assertEquals(0, AdSettings.getStandInRequestCount(INTERSTITIAL[0]));

        // The next one tries each Facebook placement in order, then shows AdMob's interstitial.
        openWeightChart(kids);
        List<String> requests = AdSettings.getStandInRequests();
        assertEquals(Arrays.asList(INTERSTITIAL[0], INTERSTITIAL[1], INTERSTITIAL[2]),
                requests.subList(requests.size() - 3, requests.size()));
        assertEquals(Arrays.asList(CommonAds.ADMOB_INTERSTITIAL_EPISODES_1), MobileAds.getStandInShown());
        // After the fallback is shown, the next date is a day ahead, the same as after a Facebook
        // interstitial.
        assertEquals(24, hoursAhead());
    }

    @Test
    public void chartRowSendsAnalyticsEvent() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        AppTestSupport.addChild("Ian", "0", "2022-01-12");
        kids.cleanBlockCharts();
        kids.findViewById(R.id.layoutPercentilHeight).performClick();

        List<Map<String, String>> hits = GoogleAnalytics.getStandInHits();
        assertEquals(1, hits.size());
        assertEquals("Charts", hits.get(0).get("screen"));
        assertEquals("Charts", hits.get(0).get("category"));
        assertEquals("Percentile Height", hits.get(0).get("action"));
        // The row click sends no label, only an empty one.
        assertEquals("", hits.get(0).get("label"));

        // The screen-name-only form records a screen view.
        AnalyticsLabs.sendViewTracker(kids, "Kids");
        hits = GoogleAnalytics.getStandInHits();
        assertEquals("Kids", hits.get(1).get("screen"));
        assertEquals("screenview", hits.get(1).get("type"));
    }

    /** Opens the Measurements form with the add button, fills the height and saves. */
    private static void saveMeasurementInForm(KidsActivity kids, String height) {
        kids.findViewById(R.id.addEpisode).performClick();
        PhysicalAreaTaskActivity form = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        ((EditText) form.findViewById(R.id.editEventHeight)).setText(height);
        form.findViewById(R.id.textTaskSave).performClick();
        AppTestSupport.waitFor(form::isFinishing);
        AppTestSupport.settle();
    }

    private static void openWeightChart(KidsActivity kids) {
        kids.findViewById(R.id.layoutPercentilWeight).performClick();
        AppTestSupport.follow(PercentilesGraphActivity.class).finish();
        AppTestSupport.settle();
    }

    /** Hours from now to the stored date of the next interstitial. */
    private static long hoursAhead() {
        LocalDateTime at = LocalDateTime.parse(AppTestSupport.pref("date_get_ads"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Rounded, because seconds pass between saving and checking. Example: 47 h 59 min is 2879
        // min, and 2879 / 60 = 47.98 rounds to 48.
        return Math.round(Duration.between(LocalDateTime.now(), at).toMinutes() / 60.0);
    }

    /**
     * Depth-first search of the view tree, returning null when it holds no AdMob view.
     */
    private static NativeExpressAdView findAdMob(View v) {
        if (v instanceof NativeExpressAdView)
            return (NativeExpressAdView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NativeExpressAdView found = findAdMob(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list row at this position, laid out as the list shows it. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the row into view. getChildAt counts only visible children, so
        // position 4 with first visible 2 is child 2.
        list.setSelection(position);
        AppTestSupport.settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The rows the app cached under the preference key. */
    private static ArrayList<JSONDBModel> rows(String cacheKey) throws Exception {
        String cached = AppTestSupport.pref(cacheKey);
        // With no cache yet, the result is an empty list.
        JSONArray array = new JSONArray(cached.isEmpty() ? "[]" : cached);
        ArrayList<JSONDBModel> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            rows.add(new JSONDBModel(array.getJSONObject(i)));
        return rows;
    }

    private static String adTitle(View row) {
        View slot = row.findViewById(R.id.layoutFacebookAds);
        // The visibility is checked first, so a hidden slot fails here rather than returning a
        // stale title.
        assertEquals(View.VISIBLE, slot.getVisibility());
        return ((TextView) slot.findViewById(R.id.native_ad_title)).getText().toString();
    }

    /** Stores an appointment of the child with the app's own request (agenda/save), a week ahead. */
    private static void saveAppointment(String childId, String title) throws Exception {
        List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(RuntimeEnvironment.getApplication(), "save");
        params.add(new BasicNameValuePair("id_user", childId));
        params.add(new BasicNameValuePair("title", title));
        // Keeps the yyyy-MM-dd HH:mm part of the yyyy-MM-dd HH:mm:ss value that the server takes
        // for date_init.
        params.add(new BasicNameValuePair("date_init", CommonHLS.getDatAddNow(7).substring(0, 16)));
        params.add(new BasicNameValuePair("notification_minutes", "0"));
        params.add(new BasicNameValuePair("is_vaccine", "0"));
        // error 0 means the appointment was saved, so the later list reload will include it.
        assertEquals(0, new JSONParser().getJSONFromUrl("agenda", params).getJSONObject(0).getInt("error"));
    }
}
