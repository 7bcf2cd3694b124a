package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.SplashActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Shared steps of the job tests: the back-end stand-in, a fresh device, waiting for the app's
 * background requests, and following the activities that the app starts.
 */
public class AppTestSupport {

    /**
     * Counts devices in this JVM, so two calls in the same nanosecond still get different ids.
     */
    static int devices = 0;

    /** Starts the back end and gives this run a device id of its own, so it registers a new guest. */
    public static Application newDevice() {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A fresh ANDROID_ID makes the app register a new guest, so no test sees another test's
        // account.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-" + System.nanoTime() + "-" + (devices++));
        return app;
    }

    /** Runs the main looper until the condition holds; requests run on real background threads. */
    public static void waitFor(Callable<Boolean> condition) {
        // Fails after 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Replies posted from background threads only run when the main looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test at once instead of being retried.
            throw new AssertionError(e);
        }
        fail("condition not reached in time");
    }

    /** Lets pending background requests finish and their replies run. */
    public static void settle() {
        // Runs 30 passes of 20 ms, about 0.6 s, with no condition to check. A request slower than
        // that is not waited for, so use waitFor for those.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and skips the final idle.
                return;
            }
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given class and launches it with that intent. */
    public static <T extends Activity> T follow(final Class<T> activityClass) {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Drains every started intent. Only the last matching one is kept, and the others
                // are lost.
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    // Intents with no component are skipped.
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(activityClass.getName()))
                        started[0] = next;
                }
                return started[0] != null;
            }
        });
        assertNotNull(started[0]);
        return Robolectric.buildActivity(activityClass, started[0]).setup().get();
    }

    public static String pref(String key) {
        return CommonHLS.getPreferenceByKey(RuntimeEnvironment.getApplication(), key, "");
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> visibleTexts(View v) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
        return texts;
    }

    /** A new device whose first start registered a guest through SplashActivity; returns KidsActivity. */
    public static KidsActivity startAsGuest() {
        newDevice();
        // Both preferences are set before SplashActivity is built, so its first start already sees
        // them.
        CommonHLS.setPreferenceByKey(RuntimeEnvironment.getApplication(), "tutorial", "1");
        CommonHLS.setPreferenceByKey(RuntimeEnvironment.getApplication(), "version_10", "1");
        // The splash screen registers the guest and starts KidsActivity, which follow then picks
        // up.
        Robolectric.buildActivity(SplashActivity.class).setup();
        KidsActivity kids = follow(KidsActivity.class);
        // Lets the new screen's first requests finish.
        settle();
        return kids;
    }

    /**
     * Creates a child of the signed-in tutor with the app's own request (patients/createPatient) and
     * stores the children list the way the app does. Returns the child record.
     */
    public static JSONObject addChild(String name, String sex, String dateBirth) throws Exception {
        return addChild(name, "Test", sex, dateBirth);
    }

    /** The same with a surname of its own. */
    public static JSONObject addChild(String name, String surname, String sex, String dateBirth) throws Exception {
        List<NameValuePair> params = CommonHLS.getPlatformParams(RuntimeEnvironment.getApplication(), "createPatient");
        params.add(new BasicNameValuePair("id", ""));
        params.add(new BasicNameValuePair("full_name", name));
        params.add(new BasicNameValuePair("surname", surname));
        params.add(new BasicNameValuePair("date_birth", dateBirth));
        params.add(new BasicNameValuePair("sex", sex));
        params.add(new BasicNameValuePair("f_height", "180"));
        params.add(new BasicNameValuePair("m_height", "165"));
        params.add(new BasicNameValuePair("f_height_type", "0"));
        params.add(new BasicNameValuePair("m_height_type", "0"));
        params.add(new BasicNameValuePair("icon", "baby1100"));
        params.add(new BasicNameValuePair("id_profile", "5"));
        JSONObject reply = new JSONParser().getJSONFromUrl("patients", params).getJSONObject(0);
        // The reply's children list replaces json_children, the way the app stores it.
        CommonHLS.setPreferenceByKey(RuntimeEnvironment.getApplication(), "json_children", reply.getJSONArray("children").toString());
        return reply.getJSONObject("data");
    }

    /** Stores a measurement of the child on the back end with the app's own request (tasks/save). */
    public static void saveMeasurement(String childId, String height) throws Exception {
        List<NameValuePair> params = CommonHLS.getPlatformParamsNoUser(RuntimeEnvironment.getApplication(), "save");
        params.add(new BasicNameValuePair("id_user", childId));
        params.add(new BasicNameValuePair("height", height));
        params.add(new BasicNameValuePair("date_by", "AGE"));
        // An error of 0 means the back end accepted the measurement.
        assertEquals(0, new JSONParser().getJSONFromUrl("tasks", params).getJSONObject(0).getInt("error"));
    }
}
