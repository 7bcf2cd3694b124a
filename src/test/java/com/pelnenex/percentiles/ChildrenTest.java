/*
 * Drives KidsActivity under Robolectric as a signed-up tutor and checks the child dialog opened
 * from the Profile page, which is pager page 3. The checks look at both the screen and the stored
 * "json_children" preference. Each test first builds its tutor through signedUpTutor. Tests that
 * need an existing child store it with AppTestSupport.addChild and then call cleanBlockCharts,
 * after which the pages hide their blocking layouts. The helpers follow one pattern: tap a view,
 * take the newest dialog from ShadowDialog or ShadowAlertDialog, act on it, then idle the main
 * looper or wait for a visible result.
 */
package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.PhysicalAreaTaskActivity;
import com.pelnenex.percentiles.activities.SplashActivity;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of issue 5 for one tutor: add, update, delete and share a child from the Profile tab, and
 * the Measurements/Agenda/Charts tabs blocked while there is no child.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildrenTest {

    /**
     * Blocking layout ids in pager order. assertBlocked looks up entry i on page i, so the array
     * order must follow the page order.
     */
    static final int[] BLOCKS = {R.id.layoutBlockEpisodes, R.id.layoutBlockAgenda, R.id.layoutBlockCharts};

    @Test
    public void addChildFromProfileTab() throws Exception {
        // A freshly signed-up tutor has no children, so every page in BLOCKS must still show its
        // block before the first save.
        KidsActivity kids = signedUpTutor("Ana Parent");
        assertBlocked(kids, true);

        Dialog d = openNewChild(kids);
        fill(d, "Lucas", "Perez");
        pickDate(d, 2023, Calendar.MAY, 9);
        d.findViewById(R.id.imageIconChild).performClick();
        Dialog icons = ShadowDialog.getLatestDialog();
        icons.findViewById(R.id.imageBaby3).performClick();
        assertFalse(icons.isShowing());
        ((EditText) d.findViewById(R.id.editFatherHeight)).setText("6");
        d.findViewById(R.id.editFatherHeightType).performClick();
        // Item 1 of the unit list is feet. The stored f_height_type asserted below is that same
        // index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("ft", text(d, R.id.editFatherHeightType));
        ((EditText) d.findViewById(R.id.editMotherHeight)).setText("165");
        d.findViewById(R.id.buttonSavePatient).performClick();
        // The save finishes asynchronously, so the test waits for the success layout to become
        // visible instead of asserting right away.
        waitShown(d, R.id.layoutSuccessCreate);

        // (182.88 + 165 + 13) / 2 = 180 cm, shown in the father's unit
        assertEquals("Lucas has been added.", text(d, R.id.textSuccessChildren));
        assertEquals("Target height: 5.91 ft", text(d, R.id.textTargetHeight));
        // The new child is the first and only entry of the parsed preference array.
        JSONObject child = children().getJSONObject(0);
        assertEquals(1, children().length());
        assertEquals("baby3100", child.getString("icon"));
        assertEquals("2023-05-09", child.getString("date_birth_params"));
        assertEquals(1, child.getInt("f_height_type"));
        // No sex radio button was touched, so the stored value is the form's default "0". The
        // update test checks the woman button and gets "1".
        assertEquals("0", child.getString("sex"));
        // Storing a child is enough to lift all the blocks, without any call to cleanBlockCharts.
        assertBlocked(kids, false);
        // The Profile list row joins name and surname.
        assertEquals(List.of("Lucas Perez"), AppTestSupport.visibleTexts(childList(kids)));

        // The success screen's first-event button closes the dialog and opens the measurement form
        // with this child's id and full name already filled in.
        d.findViewById(R.id.buttonCreateFirstEvent).performClick();
        assertFalse(d.isShowing());
        PhysicalAreaTaskActivity task = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        assertEquals(child.getString("id"), task.getIntent().getStringExtra("id_children"));
        assertEquals("Lucas Perez", ((TextView) task.findViewById(R.id.editEventChildren)).getText().toString());
    }

    @Test
    public void addChildRejectsMissingDataAndBirthToday() throws Exception {
        KidsActivity kids = signedUpTutor("Ben Parent");
        Dialog d = openNewChild(kids);

        // A name of spaces only counts as missing, even with a surname and a date, so the save is
        // refused with the generic toast.
        fill(d, "  ", "Perez");
        pickDate(d, 2023, Calendar.MAY, 9);
        assertEquals(kids.getString(R.string.msg_fail_data_save), saveToast(d));

        // A fresh dialog with a name but no date picked gets the same refusal.
        d = openNewChild(kids);
        fill(d, "Lucas", "Perez");
        assertEquals(kids.getString(R.string.msg_fail_data_save), saveToast(d));

        // year 0 makes pickDate skip updateDate, so the picker's starting value is confirmed.
        pickDate(d, 0, 0, 0); // accepts the picker as it opens: today, also its latest day
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's maximum date lies within 60 s of now, which shows that today is the latest
        // selectable day and also the default.
        assertTrue(Math.abs(System.currentTimeMillis() - picker.getDatePicker().getMaxDate()) < 60000);
        // A birth date of today has its own message, separate from the missing-data one.
        assertEquals(kids.getString(R.string.msg_fail_signup_now), saveToast(d));

        // After pending work settles, nothing has been stored, the form is still showing and every
        // page is still blocked.
        AppTestSupport.settle();
        assertEquals(0, children().length());
        assertTrue(d.findViewById(R.id.layoutFormCreateUser).isShown());
        assertBlocked(kids, true);
    }

    @Test
    public void updateChildFromProfileList() throws Exception {
        KidsActivity kids = signedUpTutor("Carla Parent");
        String id = AppTestSupport.addChild("Mia", "0", "2022-01-15").getString("id");
        // addChild writes the child directly, so the tabs are told explicitly to drop their
        // blocks.
        kids.cleanBlockCharts();

        Dialog d = openRow(kids, 0);
        assertEquals("Mia", text(d, R.id.editTextPatientName));
        // The stored "2022-01-15" is shown as "15 Jan 2022" when the dialog opens on an existing
        // child.
        assertEquals("15 Jan 2022", text(d, R.id.editDateBirth));
        // For an existing row the save button reads "Update", and the share button is shown.
        assertEquals("Update", text(d, R.id.buttonSavePatient));
        assertEquals("Target height: 179.00 cm", text(d, R.id.textTargetHeightCalculate));
        assertTrue(d.findViewById(R.id.buttonSharePatient).isShown());

        ((EditText) d.findViewById(R.id.editTextPatientName)).setText("Mila");
        ((RadioButton) d.findViewById(R.id.editSexWoman)).setChecked(true);
        d.findViewById(R.id.imageIconChild).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageBabyGirl2).performClick();
        d.findViewById(R.id.buttonSavePatient).performClick();
        waitShown(d, R.id.layoutSuccessCreate);

        assertEquals("Mila has been updated.", text(d, R.id.textSuccessChildren));
        // After an update the success screen hides the first-event button that the add flow
        // offers.
        assertFalse(d.findViewById(R.id.buttonCreateFirstEvent).isShown());
        JSONObject child = children().getJSONObject(0);
        assertEquals(1, children().length());
        // The id is unchanged and there is still one entry, so the child was edited in place
        // rather than added again.
        assertEquals(id, child.getString("id"));
        assertEquals("1", child.getString("sex"));
        assertEquals("babygirl2100", child.getString("icon"));
        // The list shows the new first name next to the surname that addChild stored.
        assertEquals(List.of("Mila Test"), AppTestSupport.visibleTexts(childList(kids)));
        // The update-return button closes the dialog.
        d.findViewById(R.id.buttonUpdateReturn).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void ownerDeletesChild() throws Exception {
        KidsActivity kids = signedUpTutor("Dora Parent");
        AppTestSupport.addChild("Leo", "0", "2021-03-02");
        kids.cleanBlockCharts();
        assertBlocked(kids, false);

        Dialog d = openRow(kids, 0);
        // Only a tutor opening an existing row gets the delete button.
        assertEquals("Delete", text(d, R.id.buttonDeleteChild));
        d.findViewById(R.id.buttonDeleteChild).performClick();
        // confirm checks that the dialog text is the delete_children string before it answers yes.
        confirm(kids.getString(R.string.delete_children));
        // Deleting runs asynchronously, so the test waits until the stored array is empty.
        AppTestSupport.waitFor(() -> children().length() == 0);

        assertEquals(kids.getString(R.string.delete_children_info), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // With no child left, all the blocks come back and the Profile list adapter is empty.
        assertBlocked(kids, true);
        assertEquals(0, childList(kids).getAdapter().getCount());
    }

    @Test
    public void shareChildCode() throws Exception {
        KidsActivity kids = signedUpTutor("Eva Parent");
        // The share code comes from the stored child, so the expected text needs no knowledge of
        // how codes are made.
        String code = AppTestSupport.addChild("Noa", "1", "2020-07-20").getString("code");
        kids.cleanBlockCharts();

        openRow(kids, 0).findViewById(R.id.buttonSharePatient).performClick();

        // Sharing starts a chooser activity. The real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(kids).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message is share_message formatted with the child's first name and code, in that
        // order.
        assertEquals(kids.getString(R.string.share_message, "Noa", code), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- helpers ----

    static View page(KidsActivity kids, int n) {
        // Finds pager page n by the tag FragmentPagerAdapter gives its page fragments. If the
        // pager has not created that page yet, findFragmentByTag returns null and getView throws.
        return kids.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n).getView();
    }

    static ListView childList(KidsActivity kids) {
        // Page 3 is the Profile page that holds the tutor's child list.
        return (ListView) page(kids, 3).findViewById(R.id.listManageChildren);
    }

    static void assertBlocked(KidsActivity kids, boolean blocked) {
        // A page counts as blocked only when its block layout is VISIBLE. The "page i" message
        // names the failing page.
        for (int i = 0; i < BLOCKS.length; i++)
            assertEquals("page " + i, blocked, page(kids, i).findViewById(BLOCKS[i]).getVisibility() == View.VISIBLE);
    }

    static JSONArray children() throws Exception {
        // The preference is parsed again on each call, so every assertion sees what is stored at
        // that moment.
        return new JSONArray(AppTestSupport.pref("json_children"));
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A guest that signs up with e-mail from the Profile tab; returns the KidsActivity opened again. */
    static KidsActivity signedUpTutor(String name) {
        KidsActivity kids = AppTestSupport.startAsGuest();
        page(kids, 3).findViewById(R.id.textUserSignUp).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editSignupFullName)).setText(name);
        ((EditText) d.findViewById(R.id.editSignupMail)).setText("t" + System.nanoTime() + "@example.com");
        ((EditText) d.findViewById(R.id.editSignupPass)).setText("secret1");
        ((EditText) d.findViewById(R.id.editSignupRepeatPassword)).setText("secret1");
        d.findViewById(R.id.buttonSingup).performClick();
        AppTestSupport.follow(SplashActivity.class);
        // The KidsActivity returned is the one started after the splash screen, not the guest one
        // that began the flow.
        kids = AppTestSupport.follow(KidsActivity.class);
        AppTestSupport.settle();
        return kids;
    }

    static Dialog openNewChild(KidsActivity kids) {
        page(kids, 3).findViewById(R.id.textAddChildren).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static Dialog openRow(KidsActivity kids, int row) {
        // Runs pending main-looper work so the list has laid out its rows before getChildAt is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts visible children, so row must be on screen. The click is on the row's
        // inner layoutChild view.
        childList(kids).getChildAt(row).findViewById(R.id.layoutChild).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static void fill(Dialog d, String name, String surname) {
        ((EditText) d.findViewById(R.id.editTextPatientName)).setText(name);
        ((EditText) d.findViewById(R.id.editTextPatientSurname)).setText(surname);
    }

    static void pickDate(Dialog d, int year, int month, int day) {
        d.findViewById(R.id.editDateBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A year of 0 or below leaves the picker at its starting date.
        if (year > 0)
            picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's result is delivered through the main looper, so the looper is
        // idled before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the confirmation's message and answers yes. */
    static void confirm(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest alert shows a different message, so the test cannot answer an
        // unexpected dialog.
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String saveToast(Dialog d) {
        // Clearing first means a null result shows that this save produced no toast.
        ShadowToast.reset();
        d.findViewById(R.id.buttonSavePatient).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitShown(Dialog d, int id) {
        // Repeatedly checks visibility until the view is VISIBLE.
        AppTestSupport.waitFor(() -> d.findViewById(id).getVisibility() == View.VISIBLE);
    }
}
