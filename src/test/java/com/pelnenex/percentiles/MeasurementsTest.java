/*
 * Walks a guest through recording growth measurements: the list on pager page 0 of KidsActivity,
 * the PhysicalAreaTaskActivity form in its new, read-only and edit modes, and the long-press
 * options of a list row. Children come from AppTestSupport.addChild through child(). Most list
 * fixtures are stored with save(), which sends the tasks/save request directly, so a test starts
 * at its real subject. After each change the tests call reloadEvents, wait for the adapter count,
 * then read rows through row(), which forces a layout so row views exist. The "cacheListEpisodes"
 * preference holds the fetched list in the same order as the rows and is read back to check what
 * was sent.
 */
package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.PhysicalAreaTaskActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Growth measurements as a parent records them: the Measurements tab of KidsActivity, the
 * PhysicalAreaTaskActivity form, the read-only detail with its edit and delete, and the row options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeasurementsTest {

    /**
     * Full-alpha ARGB ints, compared with TextView.getCurrentTextColor and with the detail bar's
     * ColorDrawable color.
     */
    private static final int RED = 0xFFEF5350, GREEN = 0xFF66BB6A, BLACK = 0xFF212121; // google_red_400, google_green_400, black

    @Test
    public void tabShowsBlockEmptyStateFetchedAndCachedList() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        final View tab = tab(kids);
        // With no child, the tab shows both its block and the no-children text.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layoutBlockEpisodes).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.textNoChildrenEpisodes).getVisibility());

        String ana = child(kids, "Ana", 14);
        // Once a child exists and the list loads empty, the no-measurements layout appears and the
        // block goes away.
        AppTestSupport.waitFor(() -> tab.findViewById(R.id.layoutNoEpisodes).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.layoutBlockEpisodes).getVisibility());

        // The first save is 60 cm and 10 kg with no head size. The second is 30 in, 22 lb and 45
        // cm. Row 0 is the later save, so row 0 is fine and row 1 is alerted.
        save(ana, "60", 0, "10", 0, "", 0);
        save(ana, "30", 2, "22", 1, "45", 0);
        // Refreshing by swipe is the only thing that makes the tab fetch the two new measurements
        // here.
        swipe(tab);
        AppTestSupport.waitFor(() -> count(tab) == 2);
        assertEquals(View.GONE, tab.findViewById(R.id.layoutNoEpisodes).getVisibility());
        View fine = row(tab, 0), alerted = row(tab, 1);
        assertEquals("Ana", text(fine, R.id.textUserName));
        // The age comes from check_month 14 in save, shown as 1 year and 2 months.
        assertEquals("1 year and 2 months", text(fine, R.id.textUserMonths));
        assertEquals("30 in", text(fine, R.id.textHeight));
        assertEquals("22 lb", text(fine, R.id.textWeight));
        assertEquals("45 cm", text(fine, R.id.textCircumference));
        // 22 lb ≈ 9.98 kg and 30 in = 0.762 m, so 9.98 / 0.762² ≈ 17.19, which is in the normal
        // range.
        assertEquals("Normal (17.19)", text(fine, R.id.textBMI));
        assertEquals("All indicators are fine", text(fine, R.id.textAlerts));
        assertEquals(BLACK, color(fine, R.id.textHeight));
        assertEquals("60 cm", text(alerted, R.id.textHeight));
        // A measurement with no head circumference shows a dash.
        assertEquals("-", text(alerted, R.id.textCircumference));
        // 10 kg / 0.60² m = 27.78, which the list labels obesity.
        assertEquals("Obesity (27.78)", text(alerted, R.id.textBMI));
        assertEquals("2 possible alerts", text(alerted, R.id.textAlerts));
        // Height and BMI are colored red in the alerted row while weight stays black, which
        // matches the two alerts counted.
        assertEquals(RED, color(alerted, R.id.textHeight));
        assertEquals(RED, color(alerted, R.id.textBMI));
        assertEquals(BLACK, color(alerted, R.id.textWeight));
        // The fetched list was also written to the cache, one entry per measurement.
        assertEquals(2, new JSONArray(AppTestSupport.pref("cacheListEpisodes")).length());

        // Offline, a new start shows the cached list without asking the back end.
        shadowOf((ConnectivityManager) kids.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KidsActivity again = Robolectric.buildActivity(KidsActivity.class).setup().get();
        AppTestSupport.settle();
        assertEquals(2, count(tab(again)));
        assertEquals("60 cm", text(row(tab(again), 1), R.id.textHeight));
    }

    @Test
    public void recordByAgeFromAddButtonWithUnitsAndBmi() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        child(kids, "Ana", 14);
        tab(kids).findViewById(R.id.addEpisode).performClick();
        PhysicalAreaTaskActivity f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        // With one child, the child chooser row is hidden and that child is preselected.
        assertEquals(View.GONE, f.findViewById(R.id.layoutEventChildren).getVisibility());
        assertEquals("Ana Test", text(f, R.id.editEventChildren));
        // The age fields start from the birth date: 14 months gives 1 year and 2 months.
        assertEquals("1", text(f, R.id.editEventYear));
        assertEquals("2", text(f, R.id.editEventMonth));
        // A date picked and then left for the age mode is not sent: by age the date is today.
        f.findViewById(R.id.editRadioDate).performClick();
        pickDate(f, LocalDate.now().minusDays(30));
        f.findViewById(R.id.editRadioAge).performClick();

        pick(f, R.id.editEventYear, 1);
        pick(f, R.id.editEventMonth, 1);
        type(f, R.id.editEventHeight, "30");
        // BMI stays empty until both height and weight are present.
        assertEquals("", text(f, R.id.editEventBMI));
        type(f, R.id.editEventWeight, "22");
        // Units default to cm and kg: 22 / 0.30² = 244.44.
        assertEquals("244.44", text(f, R.id.editEventBMI));
        pick(f, R.id.editEventHeightType, 2);
        assertEquals("in", text(f, R.id.editEventHeightType));
        // Height item 2 is inches: 30 in = 76.2 cm, and 22 / 0.762² = 37.89.
        assertEquals("37.89", text(f, R.id.editEventBMI));
        pick(f, R.id.editEventWeightType, 1);
        assertEquals("lb", text(f, R.id.editEventWeightType));
        // Weight item 1 is pounds: 22 lb ≈ 9.98 kg gives 17.19. The BMI is recomputed whenever a
        // unit changes.
        assertEquals("17.19", text(f, R.id.editEventBMI));
        type(f, R.id.editEventCircumference, "18");
        pick(f, R.id.editEventCircumferenceType, 2);
        type(f, R.id.editComments, "After the vaccine");
        saveForm(f);

        kids.reloadEvents(); // as KidsActivity.onResume does on the way back
        final View tab = tab(kids);
        AppTestSupport.waitFor(() -> count(tab) == 1);
        View row = row(tab, 0);
        // Picking item 1 for both the year and the month gives 1 year and 1 month.
        assertEquals("1 year and 1 month", text(row, R.id.textUserMonths));
        assertEquals("30 in", text(row, R.id.textHeight));
        assertEquals("22 lb", text(row, R.id.textWeight));
        assertEquals("18 in", text(row, R.id.textCircumference));
        assertEquals("Normal (17.19)", text(row, R.id.textBMI));
        // The cache's first entry is the measurement just saved. The test reads what was sent from
        // it.
        JSONObject sent = new JSONArray(AppTestSupport.pref("cacheListEpisodes")).getJSONObject(0);
        assertEquals("After the vaccine", sent.getString("comments"));
        assertEquals("AGE", sent.getString("date_by"));
        assertEquals(LocalDate.now().toString(), sent.getString("date_init"));

        // The next form starts with the units last used, and computes the BMI in them.
        tab.findViewById(R.id.addEpisode).performClick();
        f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        // The new form starts in the units saved last time, and the BMI below is computed in them
        // again.
        assertEquals("in", text(f, R.id.editEventHeightType));
        assertEquals("lb", text(f, R.id.editEventWeightType));
        type(f, R.id.editEventHeight, "30");
        type(f, R.id.editEventWeight, "22");
        assertEquals("17.19", text(f, R.id.editEventBMI));
    }

    @Test
    public void recordByWeeksAndByDateWithChildChooser() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        child(kids, "Ana", 14);
        // Leo was born 70 days ago. cleanBlockCharts lets the tabs see him.
        AppTestSupport.addChild("Leo", "0", LocalDate.now().minusDays(70).toString());
        kids.cleanBlockCharts();

        tab(kids).findViewById(R.id.addEpisode).performClick();
        PhysicalAreaTaskActivity f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        // With two children the chooser row is shown, and it starts on the first child.
        assertEquals(View.VISIBLE, f.findViewById(R.id.layoutEventChildren).getVisibility());
        assertEquals("Ana Test", text(f, R.id.editEventChildren));
        pick(f, R.id.editEventChildren, 1);
        assertEquals("Leo Test", text(f, R.id.editEventChildren));
        f.findViewById(R.id.editRadioWeeks).performClick();
        assertEquals(View.VISIBLE, f.findViewById(R.id.layoutByWeeks).getVisibility());
        // 70 days after birth prefills 10 weeks.
        assertEquals("10", text(f, R.id.editEventWeeks));
        // Item 8 of the week list is shown as "8 weeks" in the list.
        pick(f, R.id.editEventWeeks, 8);
        type(f, R.id.editEventHeight, "58");
        saveForm(f);

        // The next form opens on the last way of dating; by date, 40 days after birth.
        tab(kids).findViewById(R.id.addEpisode).performClick();
        f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        pick(f, R.id.editEventChildren, 1);
        // The second form opens in weeks mode because that was the way of dating used last.
        assertTrue(((RadioButton) f.findViewById(R.id.editRadioWeeks)).isChecked());
        f.findViewById(R.id.editRadioDate).performClick();
        assertEquals(View.VISIBLE, f.findViewById(R.id.layoutByDate).getVisibility());
        pickDate(f, LocalDate.now().minusDays(30));
        type(f, R.id.editEventWeight, "4.2");
        saveForm(f);

        kids.reloadEvents();
        final View tab = tab(kids);
        AppTestSupport.waitFor(() -> count(tab) == 2);
        assertEquals("8 weeks", text(row(tab, 0), R.id.textUserMonths));
        assertEquals("58 cm", text(row(tab, 0), R.id.textHeight));
        assertEquals("5 weeks", text(row(tab, 1), R.id.textUserMonths));
        assertEquals("4.2 kg", text(row(tab, 1), R.id.textWeight));
        // Entry 1 of the cache is the earlier, weeks-based save. Entry 1 is the by-date one.
        JSONObject byDate = new JSONArray(AppTestSupport.pref("cacheListEpisodes")).getJSONObject(1);
        assertEquals("DATE", byDate.getString("date_by"));
        assertEquals(LocalDate.now().minusDays(30).toString(), byDate.getString("date_init"));
        assertEquals(1, byDate.getInt("check_month"));
    }

    @Test
    public void formRefusesWithoutHeightAndWeightOrBeforeBirth() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        child(kids, "Ana", 14);
        tab(kids).findViewById(R.id.addEpisode).performClick();
        PhysicalAreaTaskActivity f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);

        type(f, R.id.editEventCircumference, "45");
        // A head circumference alone is not enough. The form needs height or weight.
        f.findViewById(R.id.textTaskSave).performClick();
        assertEquals("Please fill in the measurements.", ShadowToast.getTextOfLatestToast());

        f.findViewById(R.id.editRadioDate).performClick();
        // Sixteen months ago is before the birth of a 14-month-old child, so the picker's answer
        // is rejected with a toast at once.
        pickDate(f, LocalDate.now().minusMonths(16));
        assertEquals("The date is before the birth date.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The toast is cleared before adding a height. Saving is then refused for the same date
        // and the form stays open.
        type(f, R.id.editEventHeight, "70");
        f.findViewById(R.id.textTaskSave).performClick();
        AppTestSupport.settle();
        assertEquals("The date is before the birth date.", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
    }

    @Test
    public void openMeasurementShowsAlertsThenEditsAndDeletes() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        String ana = child(kids, "Ana", 14);
        save(ana, "60", 0, "10", 0, "", 0);
        save(ana, "30", 2, "22", 1, "45", 0);
        final View tab = tab(kids);
        kids.reloadEvents();
        AppTestSupport.waitFor(() -> count(tab) == 2);
        JSONObject alerted = new JSONArray(AppTestSupport.pref("cacheListEpisodes")).getJSONObject(1);

        // Opening row 1, the alerted measurement, shows the read-only detail with disabled fields
        // and an "EDIT" button.
        row(tab, 1).findViewById(R.id.layoutEpisode).performClick();
        PhysicalAreaTaskActivity d = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        assertEquals("EDIT", text(d, R.id.textTaskSave));
        assertFalse(d.findViewById(R.id.editEventHeight).isEnabled());
        assertEquals("60", text(d, R.id.editEventHeight));
        // Alert texts quote the averages stored with the measurement, so the expected strings are
        // built from the cached entry.
        assertEquals("Height below average (" + alerted.getString("average_height") + ").", text(d, R.id.textAlertHeight));
        assertEquals("Obesity. Average BMI: " + alerted.getString("average_imc"), text(d, R.id.textAlertBMI));
        assertEquals(View.GONE, d.findViewById(R.id.textAlertWeight).getVisibility());
        // A measurement with alerts gets a red bar.
        assertEquals(RED, ((ColorDrawable) d.findViewById(R.id.layoutEventBar).getBackground()).getColor());

        // The first tap on EDIT switches the form to edit mode: the button becomes SAVE, fields
        // are enabled and delete appears.
        d.findViewById(R.id.textTaskSave).performClick();
        assertEquals("SAVE", text(d, R.id.textTaskSave));
        assertTrue(d.findViewById(R.id.editEventHeight).isEnabled());
        assertEquals(View.VISIBLE, d.findViewById(R.id.buttonDeleteTask).getVisibility());
        d.findViewById(R.id.buttonTaskBack).performClick();
        // Going back from edit mode asks before leaving. The negative answer keeps the form open.
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave without saving your changes?", shadowOf(leave).getMessage().toString());
        click(leave, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(d.isFinishing());
        type(d, R.id.editEventHeight, "76");
        saveForm(d);

        kids.reloadEvents();
        // The list is reloaded until the cache holds the new height value "76".
        AppTestSupport.waitFor(() -> AppTestSupport.pref("cacheListEpisodes").contains("\"76\""));
        assertEquals(2, count(tab));
        // The edited entry keeps its id_event, so the save updated the existing measurement
        // instead of adding one.
        assertEquals(alerted.getInt("id_event"), new JSONArray(AppTestSupport.pref("cacheListEpisodes")).getJSONObject(1).getInt("id_event"));

        row(tab, 0).findViewById(R.id.layoutEpisode).performClick();
        d = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        // Row 0 has no alerts, so its bar is green and its height alert is hidden.
        assertEquals(GREEN, ((ColorDrawable) d.findViewById(R.id.layoutEventBar).getBackground()).getColor());
        assertEquals(View.GONE, d.findViewById(R.id.textAlertHeight).getVisibility());
        d.findViewById(R.id.textTaskSave).performClick();
        // Delete is only reachable in edit mode, so EDIT is tapped first.
        d.findViewById(R.id.buttonDeleteTask).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this measurement?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        final PhysicalAreaTaskActivity deleting = d;
        // Deleting is asynchronous. The form finishes only after the deletion completes.
        AppTestSupport.waitFor(deleting::isFinishing);
        kids.reloadEvents();
        AppTestSupport.waitFor(() -> count(tab) == 1);
        // The remaining row is the edited measurement, now 76 cm.
        assertEquals("76 cm", text(row(tab, 0), R.id.textHeight));
    }

    @Test
    public void rowLongPressOffersDetailsEditAndDelete() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        String ana = child(kids, "Ana", 14);
        save(ana, "76", 0, "9.5", 0, "45", 0);
        final View tab = tab(kids);
        kids.reloadEvents();
        AppTestSupport.waitFor(() -> count(tab) == 1);

        option(tab, R.id.textOptionDetails);
        // The details option opens the read-only detail, which shows EDIT.
        assertEquals("EDIT", text(AppTestSupport.follow(PhysicalAreaTaskActivity.class), R.id.textTaskSave));

        // The edit option opens straight into edit mode.
        option(tab, R.id.textOptionEdit);
        PhysicalAreaTaskActivity d = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        assertEquals("SAVE", text(d, R.id.textTaskSave));
        d.findViewById(R.id.buttonTaskBack).performClick();
        // Answering yes to the leave question finishes the form without saving.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.isFinishing());

        option(tab, R.id.textOptionDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this measurement?", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Deleting the only measurement brings back the empty-state layout.
        AppTestSupport.waitFor(() -> tab.findViewById(R.id.layoutNoEpisodes).getVisibility() == View.VISIBLE);
        assertEquals(0, count(tab));
    }

    // ---- helpers ----

    /** Page 0 of KidsActivity. */
    static View tab(KidsActivity kids) {
        // Same pager tag lookup as in ChildrenTest. It is null until the pager has made page 0.
        return kids.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
    }

    /** Adds a child born the given months ago and lets the tabs see it; returns its id. */
    private static String child(KidsActivity kids, String name, int months) throws Exception {
        // Sex "1" and a birth date the given months before today.
        String id = AppTestSupport.addChild(name, "1", LocalDate.now().minusMonths(months).toString()).getString("id");
        // cleanBlockCharts lifts the blocks and reloadEvents refetches the list. settle lets both
        // finish before the id is returned.
        kids.cleanBlockCharts();
        kids.reloadEvents();
        AppTestSupport.settle();
        return id;
    }

    /** A swipe ends in the listener's onRefresh (its closing animation never runs under Robolectric). */
    private static void swipe(View tab) throws Exception {
        // Reads the support SwipeRefreshLayout's private listener by reflection. getDeclaredField
        // throws NoSuchFieldException if the library has no field of that name.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(tab.findViewById(R.id.swipelistEpisodes))).onRefresh();
    }

    private static int count(View tab) {
        return ((ListView) tab.findViewById(R.id.listEpisodes)).getAdapter().getCount();
    }

    private static int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    /** The shown row at the position, after a layout pass of the list. */
    private static View row(View tab, int position) {
        ListView list = (ListView) tab.findViewById(R.id.listEpisodes);
        // Forcing an exact 1000 × 5000 measure and layout makes the ListView create its row views,
        // which otherwise may not exist in a test.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        // getChildAt counts only visible rows, so the position is shifted by the first visible
        // position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses the first row with the finger, which opens no screen by itself, and taps an option of its dialog. */
    private static void option(View tab, int optionId) {
        View row = row(tab, 0).findViewById(R.id.layoutEpisode);
        // Sends a real touch down, holds it past the long-press timeout plus 200 ms of looper
        // time, then lifts it, so the long-press path runs instead of a plain click.
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Checks that the long press started no activity before the options dialog is used. This
        // call also takes the queued activity if there is one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(optionId).performClick();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searches the whole window through the decor view.
        return text(a.getWindow().getDecorView(), id);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Taps the field and picks the item of the list dialog it opens. */
    private static void pick(Activity a, int fieldId, int item) {
        a.findViewById(fieldId).performClick();
        // Picks the given item from the list dialog that the tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void pickDate(Activity a, LocalDate date) {
        a.findViewById(R.id.editEventDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0 while LocalDate months count from 1, hence the
        // minus one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        click(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a dialog button; the dialog handles the tap through the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the dialog's listener run before the caller reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps save and waits until the saved form closes with its toast. */
    static void saveForm(final PhysicalAreaTaskActivity f) {
        f.findViewById(R.id.textTaskSave).performClick();
        // The form finishes only after a successful save, so waiting for isFinishing also waits
        // for the request.
        AppTestSupport.waitFor(f::isFinishing);
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
    }

    /** A measurement stored with the app's own request (tasks/save), as the form sends it by age. */
    private static void save(String child, String height, int heightType, String weight, int weightType, String head, int headType) throws Exception {
        // Starts from the platform parameters for a "save" action without user data, then adds the
        // same fields the form sends by age.
        List<NameValuePair> p = CommonHLS.getPlatformParamsNoUser(RuntimeEnvironment.getApplication(), "save");
        // The child's id goes in id_user.
        p.add(new BasicNameValuePair("id_user", child));
        p.add(new BasicNameValuePair("height", height));
        p.add(new BasicNameValuePair("height_type", "" + heightType));
        p.add(new BasicNameValuePair("weight", weight));
        p.add(new BasicNameValuePair("weight_type", "" + weightType));
        p.add(new BasicNameValuePair("head_circumference", head));
        p.add(new BasicNameValuePair("head_circumference_type", "" + headType));
        p.add(new BasicNameValuePair("date_init", CommonHLS.dateNowISO()));
        // id_event "0" makes this a new measurement, not an edit.
        p.add(new BasicNameValuePair("id_event", "0"));
        p.add(new BasicNameValuePair("date_by", "AGE"));
        // check_month 14 matches the 14-month-old child made by child(), which gives the "1 year
        // and 2 months" row.
        p.add(new BasicNameValuePair("check_month", "14"));
        p.add(new BasicNameValuePair("check_week", "0"));
        JSONArray r = new JSONParser().getJSONFromUrl("tasks", p);
        // The first object of the reply must report error 0, or the fixture was not stored.
        assertEquals(0, r.getJSONObject(0).getInt("error"));
    }
}
