/*
 * Tests linking a second tutor to a child by the child's code, and removing that link from either
 * side, on one Robolectric device. otherDevice wipes the preferences and takes a new device id.
 * The next sign-up therefore creates a separate back-end account, while the back end keeps every
 * account and child from earlier in the test. To return to the owner, ownerRemovesLinkedTutor
 * copies the ACCOUNT preferences before the wipe and writes them back before a new start. The row,
 * dialog and confirmation helpers come from ChildrenTest.
 */
package com.pelnenex.percentiles;

import static com.pelnenex.percentiles.ChildrenTest.assertBlocked;
import static com.pelnenex.percentiles.ChildrenTest.childList;
import static com.pelnenex.percentiles.ChildrenTest.children;
import static com.pelnenex.percentiles.ChildrenTest.confirm;
import static com.pelnenex.percentiles.ChildrenTest.openRow;
import static com.pelnenex.percentiles.ChildrenTest.page;
import static com.pelnenex.percentiles.ChildrenTest.signedUpTutor;
import static com.pelnenex.percentiles.ChildrenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.SplashActivity;
import com.pelnenex.percentiles.library.CommonHLS;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of issue 5 between two tutors: joining a child by its code, unlinking it, and the owner
 * removing a linked tutor. The second tutor signs up on a new device.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorsTest {

    /**
     * The preferences SplashActivity needs to log in to an email account again after a wipe.
     */
    static final String[] ACCOUNT = {"id", "platform_oauth", "email", "password"};

    @Test
    public void tutorJoinsByCodeThenUnlinks() throws Exception {
        signedUpTutor("Olga Owner");
        // addChild returns the back end's record, whose code is the six-character join code.
        String code = AppTestSupport.addChild("Iris", "1", "2021-02-03").getString("code");
        otherDevice();
        KidsActivity kids = signedUpTutor("Tom Tutor");

        Dialog d = openJoin(kids);
        // Clears earlier toasts, so the latest toast can only come from the click below.
        ShadowToast.reset();
        // With the code field still empty, the click has to answer with the no-code toast.
        d.findViewById(R.id.buttonAddByCode).performClick();
        assertEquals(kids.getString(R.string.error_no_code), ShadowToast.getTextOfLatestToast());
        // An unknown code comes back as an alert with the same message.
        assertEquals(kids.getString(R.string.error_no_code), joinAlert(d, "ZZ9999"));
        assertBlocked(kids, true);

        // Lower case still matches because the back end upper-cases the code before looking it up.
        join(d, code.toLowerCase());
        AppTestSupport.waitFor(() -> children().length() == 1);
        assertEquals(kids.getString(R.string.succes_code_accept), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertBlocked(kids, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Iris Test", "Linked by code"), AppTestSupport.visibleTexts(childList(kids)));
        // Joining the same child again gets ERROR_ALREADY_ASSIGNED, shown as the already-used
        // message.
        assertEquals(kids.getString(R.string.error_code_already_used), joinAlert(openJoin(kids), code));

        Dialog child = openRow(kids, 0);
        // For a tutor who is only linked, the child dialog hides save and share and locks the name
        // and icon.
        assertFalse(child.findViewById(R.id.buttonSavePatient).isShown());
        assertFalse(child.findViewById(R.id.buttonSharePatient).isShown());
        assertFalse(child.findViewById(R.id.editTextPatientName).isEnabled());
        assertFalse(child.findViewById(R.id.imageIconChild).isClickable());
        assertEquals("Unlink", text(child, R.id.buttonDeleteChild));
        // For a linked tutor, delete only removes the link; the child stays with its owner.
        child.findViewById(R.id.buttonDeleteChild).performClick();
        confirm(kids.getString(R.string.unlink_children));
        AppTestSupport.waitFor(() -> children().length() == 0);
        assertFalse(child.isShowing());
        assertBlocked(kids, true);
    }

    @Test
    public void ownerRemovesLinkedTutor() throws Exception {
        signedUpTutor("Olga Owner");
        String code = AppTestSupport.addChild("Iris", "1", "2021-02-03").getString("code");
        String[] owner = new String[ACCOUNT.length];
        // Saved before otherDevice clears them, so the owner's login can be restored later.
        for (int i = 0; i < ACCOUNT.length; i++)
            owner[i] = AppTestSupport.pref(ACCOUNT[i]);
        otherDevice();
        join(openJoin(signedUpTutor("Tom Tutor")), code);
        AppTestSupport.waitFor(() -> children().length() == 1);

        // back on the owner's device: it starts again and logs in
        otherDevice();
        // Writes the owner's id, platform, email and password back, so the new start logs in by
        // email as the owner.
        for (int i = 0; i < ACCOUNT.length; i++)
            CommonHLS.setPreferenceByKey(RuntimeEnvironment.getApplication(), ACCOUNT[i], owner[i]);
        Robolectric.buildActivity(SplashActivity.class).setup();
        KidsActivity kids = AppTestSupport.follow(KidsActivity.class);
        AppTestSupport.settle();
        // The owner's row counts the linked tutors instead of saying it was linked by code.
        assertEquals(List.of("Iris Test", "1 user linked"), AppTestSupport.visibleTexts(childList(kids)));

        Dialog child = openRow(kids, 0);
        assertEquals("1 user linked", text(child, R.id.textUsersLinked));
        child.findViewById(R.id.buttonLinked).performClick();
        Dialog tutors = ShadowDialog.getLatestDialog();
        ListView list = (ListView) tutors.findViewById(R.id.listTutors);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Tom Tutor"), AppTestSupport.visibleTexts(list));
        // Removing the tutor goes through the delete icon of the first row in the linked-tutors
        // list, then a confirmation.
        list.getChildAt(0).findViewById(R.id.imageDeleteTutor).performClick();
        confirm(kids.getString(R.string.delete_tutor));
        // Waits until the back end reports no links left on the owner's child.
        AppTestSupport.waitFor(() -> children().getJSONObject(0).getInt("links") == 0);

        assertEquals(kids.getString(R.string.delete_tutor_info), ShadowToast.getTextOfLatestToast());
        assertFalse(tutors.isShowing());
        assertFalse(child.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Iris Test"), AppTestSupport.visibleTexts(childList(kids)));
    }

    // ---- helpers ----

    /** Clears this device's preferences and gives it a new device id. */
    static void otherDevice() {
        // commit() writes synchronously, so the preferences are empty before newDevice runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        AppTestSupport.newDevice();
        // Marked as seen so that starting the app does not open the welcome or new-version slides.
        CommonHLS.setPreferenceByKey(RuntimeEnvironment.getApplication(), "tutorial", "1");
        CommonHLS.setPreferenceByKey(RuntimeEnvironment.getApplication(), "version_10", "1");
    }

    static Dialog openJoin(KidsActivity kids) {
        // Page index 3 is the fourth tab, the one that offers joining by code.
        page(kids, 3).findViewById(R.id.textAddChildrenByCode).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static void join(Dialog d, String code) {
        ((EditText) d.findViewById(R.id.editChildrenCode)).setText(code);
        d.findViewById(R.id.buttonAddByCode).performClick();
    }

    /** Sends the code and returns the message of the alert that answers it. */
    static String joinAlert(Dialog d, String code) {
        // The alert shown before sending is kept, so the wait below can tell when a new one has
        // appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        join(d, code);
        // The loading dialog is an AlertDialog too: wait for the reply's alert.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // Reads the message of the reply's alert, which the wait above has made the latest.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
