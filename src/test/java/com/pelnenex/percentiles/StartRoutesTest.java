/*
 * Tests SplashActivity's choice of route on start: logging in with a stored email or OAuth
 * account, going offline, error replies, and the version alerts that come back in the login reply.
 * It also tests the welcome and new-version slides that follow KidsActivity. Each test starts from
 * newDevice's fresh application. storedAccount creates an account on the in-process back end
 * through the app's own JSONParser and writes the preferences a previous start would have left.
 * Version numbers and the database-down switch live in system properties, so they outlive the
 * test, and tearDown resets them.
 */
package com.pelnenex.percentiles;

import static com.pelnenex.percentiles.AppTestSupport.pref;
import static com.pelnenex.percentiles.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pelnenex.percentiles.activities.ErrorActivity;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.NewVersionActivity;
import com.pelnenex.percentiles.activities.SplashActivity;
import com.pelnenex.percentiles.activities.WelcomeActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * SplashActivity's routes for a stored account, offline and error replies; the system alerts of the
 * login reply; the welcome and new-version slides.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {

    Application app;

    @Before
    public void setUp() {
        // A new device for each test, so no preference or started-activity queue carries over from
        // the previous one.
        app = AppTestSupport.newDevice();
    }

    @After
    public void tearDown() {
        // 0 and 13 are the back end's defaults; a test that changes them would otherwise affect
        // every later test and class in the JVM.
        BackendServer.setVersions(0, 13);
        // While this is set every request fails, so it must be cleared after the test that sets
        // it.
        BackendServer.setDatabaseDown(false);
    }

    /** An account made with the app's own login request; its id and keys are stored as a former start left them. */
    private JSONObject storedAccount(String... pairs) throws Exception {
        // The arguments are alternating key, value pairs; an odd count throws at pairs[i + 1].
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        // The back end answers with a one-element JSON array; a failed call carries no "data", so
        // getJSONObject throws and the test fails here instead of later.
        JSONObject data = new JSONParser().getJSONFromUrl("login", params).getJSONObject(0).getJSONObject("data");
        CommonHLS.setPreferenceByKey(app, "id", data.getString("id"));
        CommonHLS.setPreferenceByKey(app, "platform_oauth", data.getString("platform_oauth"));
        // With tutorial and version_10 marked as seen, the start goes straight to KidsActivity and
        // skips the welcome and new-version slides.
        CommonHLS.setPreferenceByKey(app, "tutorial", "1");
        CommonHLS.setPreferenceByKey(app, "version_10", "1");
        return data;
    }

    private JSONObject storedEmailAccount(String storedPassword) throws Exception {
        // platform_oauth 3 makes the back end store an email account with password secret1.
        JSONObject acc = storedAccount("action", "save", "email", "ana" + System.nanoTime() + "@example.com",
                "password", "secret1", "full_name", "Ana Test", "platform_oauth", "3");
        CommonHLS.setPreferenceByKey(app, "email", acc.getString("email"));
        // The stored password may differ from the account's password, which is how
        // errorReplyShowsItsMessageAndRegistersAGuest makes the login fail.
        CommonHLS.setPreferenceByKey(app, "password", storedPassword);
        return acc;
    }

    private static boolean hasBackground(View v, int drawable) {
        // Compares ConstantState because each getDrawable call returns a new Drawable; two
        // drawables from the same resource share their constant state.
        return v.getBackground().getConstantState().equals(v.getResources().getDrawable(drawable).getConstantState());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void storedEmailAccountLogsInWithEmailAndPassword() throws Exception {
        JSONObject acc = storedEmailAccount("secret1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(KidsActivity.class);

        assertEquals(acc.getString("id"), pref("id"));
        assertEquals(acc.getString("token"), pref("token"));
        // No alert means the login reply carried no update alert with the default versions 0 and
        // 13.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedOauthAccountLogsInById() throws Exception {
        String idOauth = "fb" + System.nanoTime();
        JSONObject acc = storedAccount("action", "saveOauth", "id_oauth", idOauth, "platform_oauth", "1",
                "email", idOauth + "@example.com", "full_name", "Bea Facebook");
        // A stored id_oauth makes the start log in by that id instead of by email.
        CommonHLS.setPreferenceByKey(app, "id_oauth", idOauth);
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(KidsActivity.class);

        assertEquals(acc.getString("id"), pref("id"));
        // The email preference is filled in from the login reply; the test never stores it.
        assertEquals(idOauth + "@example.com", pref("email"));
        assertEquals(acc.getString("token"), pref("token"));
    }

    @Test
    public void offlineShowsNotWorkingAndOpensKidsAfterTheDelay() throws Exception {
        storedEmailAccount("secret1");
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // At 1900 ms nothing has happened yet; after 100 ms more, at 2000 ms in total,
        // KidsActivity is started. The delay therefore lies between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted());
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(KidsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void errorReplyShowsItsMessageAndRegistersAGuest() throws Exception {
        JSONObject acc = storedEmailAccount("wrong-password");
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(KidsActivity.class);

        // A wrong password gets ERROR_AUTH from the back end, which the app shows as error_login
        // before falling back to a guest.
        assertEquals(app.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        // The fallback registers a new guest: the id changes, the email is cleared and a fresh
        // token is stored.
        assertNotEquals(acc.getString("id"), pref("id"));
        assertEquals("", pref("email"));
        assertFalse(pref("token").isEmpty());
    }

    @Test
    public void guestRegistrationErrorOpensKidsInsteadOfRegisteringAgain() {
        // With every request failing, guest registration fails too; the app opens KidsActivity
        // with the network toast and does not retry.
        BackendServer.setDatabaseDown(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(KidsActivity.class);

        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // No id is stored, because no registration succeeded.
        assertEquals("", pref("id"));
    }

    @Test
    public void updateInfoAlertShowsTheUpdateDialog() throws Exception {
        // A latest version of 14 with a minimum of 0 makes the back end add an UPDATE_INFO alert
        // for any app version below 14.
        BackendServer.setVersions(0, 14);
        storedEmailAccount("secret1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        KidsActivity kids = follow(KidsActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_info_update_version), shadowOf(dialog).getMessage().toString());
        // The positive button opens the store page, and the alert leaves KidsActivity running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.pelnenex.percentiles"));
        assertFalse(kids.isFinishing());
    }

    @Test
    public void updateErrorAlertOpensErrorActivityAndClosesKids() throws Exception {
        // A minimum of 14 means the app's version is below it, so the reply carries UPDATE_ERROR;
        // KidsActivity closes and ErrorActivity opens.
        BackendServer.setVersions(14, 14);
        storedEmailAccount("secret1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        KidsActivity kids = follow(KidsActivity.class);
        assertTrue(kids.isFinishing());

        ErrorActivity error = follow(ErrorActivity.class);
        error.findViewById(R.id.buttonErrorUpdate).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void firstRunShowsWelcomeSlides() {
        // With no tutorial preference on the new device, the welcome slides follow KidsActivity,
        // and both flags are then set.
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(KidsActivity.class);
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        assertEquals("1", pref("tutorial"));
        assertEquals("1", pref("version_10"));

        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pagerInfo);
        TextView skip = (TextView) welcome.findViewById(R.id.textSliderSkip);
        // Seven pages; moving to the seventh (index 6) finishes the activity instead of showing a
        // slide.
        assertEquals(7, pager.getAdapter().getCount());
        assertTrue(AppTestSupport.visibleTexts(pager).contains(app.getString(R.string.slider_title_1)));
        pager.setCurrentItem(1);
        assertTrue(hasBackground(welcome.findViewById(R.id.imageSlider2), R.drawable.button_black_nopressed));
        // On the sixth page the indicator turns red and the skip label becomes the start text.
        pager.setCurrentItem(5);
        assertTrue(hasBackground(welcome.findViewById(R.id.imageSlider6), R.drawable.button_red_nopressed));
        assertEquals(app.getString(R.string.start), skip.getText().toString());
        assertFalse(welcome.isFinishing());
        pager.setCurrentItem(6);
        assertTrue(welcome.isFinishing());

        // Recreated, as after a rotation, it shows the same slides.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().recreate().get();
        assertTrue(AppTestSupport.visibleTexts(again.findViewById(R.id.pagerInfo)).contains(app.getString(R.string.slider_title_1)));
        again.findViewById(R.id.textSliderSkip).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void existingUserGetsNewVersionSlidesOnce() {
        // tutorial is set but version_10 is not, so an existing user gets the new-version slides
        // instead of the welcome ones.
        CommonHLS.setPreferenceByKey(app, "tutorial", "1");
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(KidsActivity.class);
        NewVersionActivity slides = follow(NewVersionActivity.class);
        assertEquals("1", pref("version_10"));

        ViewPager pager = (ViewPager) slides.findViewById(R.id.pagerInfo);
        // Six pages; moving to the last (index 5) finishes the activity.
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(AppTestSupport.visibleTexts(pager).contains(app.getString(R.string.slider_version_title_1)));
        pager.setCurrentItem(4);
        assertTrue(hasBackground(slides.findViewById(R.id.imageSlider5), R.drawable.button_red_nopressed));
        pager.setCurrentItem(5);
        assertTrue(slides.isFinishing());
        NewVersionActivity recreated = Robolectric.buildActivity(NewVersionActivity.class).setup().recreate().get();
        assertTrue(AppTestSupport.visibleTexts(recreated.findViewById(R.id.pagerInfo)).contains(app.getString(R.string.slider_version_title_1)));

        Robolectric.buildActivity(KidsActivity.class).setup();
        // Drains every started activity: since version_10 is now "1", a second KidsActivity must
        // not start the slides again.
        for (Intent next; (next = nextStarted()) != null; )
            assertNotEquals(NewVersionActivity.class.getName(), next.getComponent().getClassName());
    }
}
