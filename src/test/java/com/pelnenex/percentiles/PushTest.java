/*
 * Tests push handling under Robolectric, from token registration through to the notification.
 * Starting as a guest queues a RegistrationIntentService start. nextService takes that start
 * intent from the application's queue, and runService builds the service, runs it on the test
 * thread and stores the token in BackendServer. push() builds the message intent, broadcasts it,
 * runs the GCMIntentService start that the broadcast queues, and reads the newest notification
 * from the shadow NotificationManager. The GoogleApiAvailability and InstanceID settings are
 * static, which is why resetStandIns clears them around every test.
 */
package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.SplashActivity;
import com.pelnenex.percentiles.services.GCMIntentService;
import com.pelnenex.percentiles.services.RegistrationIntentService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * Push registration at the start of KidsActivity, and push messages through GCMBroadcastReceiver
 * and GCMIntentService to the notification and the reopened main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PushTest {

    // Also after each test, so that no other test class meets a failing stand-in.
    @Before
    @After
    public void resetStandIns() {
        // Restores the Play services availability that a test may have switched off with
        // setStandInAvailable(false).
        GoogleApiAvailability.resetStandIn();
        // Clears the configured token and the recorded token requests that later assertions index
        // into.
        InstanceID.resetStandIn();
    }

    @Test
    public void kidsRegistersPushTokenForTutor() {
        KidsActivity kids = AppTestSupport.startAsGuest();
        // nextService drains the queue as it searches, so a second lookup for the same service
        // would return null; the test keeps this one intent and reuses it.
        Intent start = nextService(RegistrationIntentService.class);
        assertNotNull("RegistrationIntentService not started", start);

        // The push service is unreachable: nothing is stored and the service does not crash.
        InstanceID.setStandInToken(null);
        // Runs the service with a null token first; the tutor's push token property must then stay
        // unset.
        runService(RegistrationIntentService.class, start);
        // pushTokenOf reads the system property that login/saveTokenPush writes, keyed by the
        // tutor id the app stored in its "id" preference.
        assertNull(BackendServer.pushTokenOf(AppTestSupport.pref("id")));

        InstanceID.setStandInToken("push-token-kids");
        runService(RegistrationIntentService.class, start);
        assertEquals("push-token-kids", BackendServer.pushTokenOf(AppTestSupport.pref("id")));
        // Reads the second recorded token request, so both runs must have reached it; the value it
        // carries must equal the sender id from the app's resources.
        assertEquals(kids.getString(R.string.gcm_defaultSenderId), InstanceID.getStandInTokenRequests().get(1));
    }

    @Test
    public void missingPlayServicesShowsErrorDialog() {
        // Set before the start, so the check KidsActivity makes when it opens already sees the
        // services as missing.
        GoogleApiAvailability.setStandInAvailable(false);
        AppTestSupport.startAsGuest();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Matches only a substring, because the full dialog text comes from Play services.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        // null means no RegistrationIntentService start is queued at all: registration is skipped
        // when the services are missing.
        assertNull(nextService(RegistrationIntentService.class));
    }

    @Test
    public void pushMessagesNotifyAndReopenKids() throws Exception {
        // Signed up, so that the profile offers the notification settings.
        KidsActivity kids = signUp(AppTestSupport.startAsGuest());
        // push() reads this manager's shadow, which keeps every notification posted until it is
        // cancelled.
        NotificationManager nm = (NotificationManager) kids.getSystemService(Context.NOTIFICATION_SERVICE);

        // join_code messages carry the tutor's name under "tutor_name"; the body text is built
        // from it.
        Notification n = push(nm, "join_code", "tutor_name", "Ana");
        assertEquals(kids.getString(R.string.alert_join_code), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ana joined your child with a code.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // KidsActivity is showing, so it is reopened with reloadAll, which reloads the lists.
        Intent reopen = shadowOf(kids.getApplication()).getNextStartedActivity();
        assertEquals(KidsActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.hasExtra("reloadAll"));
        // Gives the back end a child and one measurement after the screen last loaded, so only a
        // real reload can show it in the list.
        String childId = AppTestSupport.addChild("Mia", "1", "2020-01-15").getString("id");
        kids.cleanBlockCharts();
        AppTestSupport.saveMeasurement(childId, "100");
        // Hands the reopen intent to the running activity, as the system would for an activity
        // that is already showing.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(kids, reopen);
        final ListView list = (ListView) kids.findViewById(R.id.listEpisodes);
        // list is final so the lambda can use it; waitFor keeps polling until the reload has
        // filled the adapter with the one measurement.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        // deny_tutor takes the name under "user_name", not "tutor_name".
        n = push(nm, "deny_tutor", "user_name", "Bob");
        assertEquals(kids.getString(R.string.alert_deny_tutor), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob removed your access to a child.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sound and vibration turned off in the settings dialog of the profile: the next message
        // neither sounds nor vibrates.
        kids.findViewById(R.id.textEditNotifications).performClick();
        // The dialog opened by the click above is the latest one.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((CheckBox) settings.findViewById(R.id.checkSound)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.checkVibration)).setChecked(false);
        // Saves the settings; only this click makes the unchecked boxes take effect.
        settings.findViewById(R.id.buttonNotifications).performClick();
        n = push(nm, "join_code", "tutor_name", "Ana");
        // Masks both flags together, so the assertion fails if either one is still set.
        assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertNull(n.sound);
        assertNull(n.vibrate);

        // Notifications turned off there silence push messages.
        kids.findViewById(R.id.textEditNotifications).performClick();
        settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.checkNotification)).setChecked(false);
        settings.findViewById(R.id.buttonNotifications).performClick();
        // Empties the shadow list, so an empty list after the next push means nothing new was
        // posted; otherwise push() would return the last, older notification.
        nm.cancelAll();
        assertNull(push(nm, "join_code", "tutor_name", "Ana"));
    }

    /** Delivers a push message as the push service does; returns the notification shown, if any. */
    private Notification push(NotificationManager nm, String type, String key, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast action the push service uses to deliver a message.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Adds the app's package as a category so that the receiver can match the intent the way
        // the push service addresses it.
        message.addCategory(app.getPackageName());
        message.putExtra("type", type);
        message.putExtra(key, name);
        app.sendBroadcast(message);
        // The broadcast is delivered on the main looper; idling it runs the receiver, which should
        // queue the GCMIntentService start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = nextService(GCMIntentService.class);
        assertNotNull("GCMIntentService not started", start);
        runService(GCMIntentService.class, start);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The newest notification is last in the shadow list; null only when none has been posted
        // since the last cancel.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Signs the guest up in the profile's dialog; returns the KidsActivity the app reopens. */
    private static KidsActivity signUp(KidsActivity guest) {
        guest.findViewById(R.id.textUserSignUp).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editSignupFullName)).setText("Eva Push");
        ((EditText) d.findViewById(R.id.editSignupMail)).setText("eva" + System.nanoTime() + "@example.com");
        ((EditText) d.findViewById(R.id.editSignupPass)).setText("secret1");
        ((EditText) d.findViewById(R.id.editSignupRepeatPassword)).setText("secret1");
        // buttonSingup is the id as the layout spells it.
        d.findViewById(R.id.buttonSingup).performClick();
        // Sign-up restarts the app through SplashActivity, which then opens a new KidsActivity;
        // the guest activity passed in is not the one returned.
        AppTestSupport.follow(SplashActivity.class);
        KidsActivity kids = AppTestSupport.follow(KidsActivity.class);
        AppTestSupport.settle();
        return kids;
    }

    /** Robolectric does not run started services: the next started one of this class, or null. */
    private static Intent nextService(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Every intent it passes is taken off the queue, including those of other services, so
        // later calls cannot find them.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(service.getName()))
                return next;
        }
        return null;
    }

    private static <T extends IntentService> void runService(Class<T> service, Intent intent) {
        // handleIntent runs onHandleIntent synchronously on the test thread instead of on a
        // worker.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        // Idling afterwards runs whatever the service posted to the main thread, such as the
        // notification or a started activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
