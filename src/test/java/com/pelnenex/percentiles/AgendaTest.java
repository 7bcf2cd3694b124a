/*
 * Robolectric tests drive the agenda page of KidsActivity and the
 * MedicalAppointmentScheduleActivity form for a fresh guest device. Each test creates children and
 * events directly with the app's own "agenda" requests, reloads the page, and reads rows through
 * the list's adapter. Clicks are followed by looper idling or settle(), because requests answer on
 * background threads. The field kids is the state every view helper reads, so a test that rebuilds
 * the activity must assign it again.
 */
package com.pelnenex.percentiles;

import static com.pelnenex.percentiles.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.MedicalAppointmentScheduleActivity;
import com.pelnenex.percentiles.db.AlarmsDbHandler;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The agenda tab: list, filter, new appointment or vaccine, details, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    /**
     * The activity under test, read by view(), row(), titles(), openFilter() and filterIcon();
     * reassigned when a test starts the activity anew.
     */
    KidsActivity kids;

    @Test
    public void agendaTabListsCachedThenFetchedEvents() throws Exception {
        // Before any child exists, the agenda block and its "no children" text are shown.
        kids = startAsGuest();
        assertEquals(View.VISIBLE, view(R.id.layoutBlockAgenda).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.textNoChildrenAgenda).getVisibility());

        String ana = addChild("Ana", "1", "2023-01-10").getString("id");
        // Sixty minutes of lead time and is_vaccine "0" make an appointment with a reminder; the
        // next event is a vaccine with no reminder.
        save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "Dr Who", "Clinic");
        save(ana, "Measles", "2023-03-14 09:00", 0, "1", "", "");
        // The children and events were created without the activity's knowledge, so it must reload
        // before the block hides.
        load();
        assertEquals(View.GONE, view(R.id.layoutBlockAgenda).getVisibility());
        // Date order, the child's age at the event (in weeks under two years), the alarm icon for a lead time.
        assertEquals(Arrays.asList("Ana", "9 weeks", "Tuesday 14 Mar 2023 09:00:00", "Vaccine", "Measles"),
                visibleTexts(row(0)));
        // Age at the later event: 2023-01-10 to 2099-05-02 is 76 years, then 3 months to
        // 2099-04-10, and the remaining days are dropped.
        assertEquals(Arrays.asList("Ana", "76 years and 3 months", "Saturday 02 May 2099 10:30:00",
                "Medical appointment", "Checkup", "Dr Who", "Clinic"), visibleTexts(row(1)));
        // Index 0 of the compound drawables is the left one: absent for the 0-minute vaccine,
        // present for the 60-minute appointment.
        assertNull(((TextView) row(0).findViewById(R.id.textEventDate)).getCompoundDrawables()[0]);
        assertNotNull(((TextView) row(1).findViewById(R.id.textEventDate)).getCompoundDrawables()[0]);

        // Offline, a new start shows the cached list (given a stale title here) and fetches nothing.
        JSONArray cache = new JSONArray(pref("cacheListAgenda"));
        // Entry 0 of the cache is Measles, the earlier event, so the list shows its new title only
        // if it was read from the cache.
        cache.getJSONObject(0).put("title", "Stale");
        CommonHLS.setPreferenceByKey(kids, "cacheListAgenda", cache.toString());
        ConnectivityManager cm = (ConnectivityManager) kids.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored below; setting it to null makes the
        // device look offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // A new activity runs the startup path again, and kids must point at it because every
        // helper reads that field.
        kids = Robolectric.buildActivity(KidsActivity.class).setup().get();
        settle();
        assertEquals(Arrays.asList("Stale", "Checkup"), titles());

        // Back online, a swipe down on the agenda tab fetches the list again.
        shadowOf(cm).setActiveNetworkInfo(network);
        // The swipe is sent to the agenda page's refresh layout, so that page is selected first.
        showAgendaTab();
        swipeDown(view(R.id.swipelistAgenda));
        settle();
        // The server's titles replace the stale one, which proves the list was fetched again.
        assertEquals(Arrays.asList("Measles", "Checkup"), titles());
    }

    @Test
    public void filterCombinesDatesTypeTextAndChildrenAndCleanResetsIt() throws Exception {
        kids = startAsGuest();
        String ana = addChild("Ana", "1", "2023-01-10").getString("id");
        String luis = addChild("Luis", "0", "2021-06-01").getString("id");
        // Each event but the first is left out by exactly one of the filter's fields.
        save(ana, "Measles booster", "2099-06-10 09:00", 0, "1", "", "");
        save(ana, "Polio booster", "2099-05-02 09:00", 0, "1", "", "");
        save(ana, "Flu booster", "2099-09-01 09:00", 0, "1", "", "");
        save(ana, "Checkup booster", "2099-07-01 09:00", 0, "0", "", "");
        save(ana, "Hepatitis", "2099-07-02 09:00", 0, "1", "", "");
        save(luis, "Mumps booster", "2099-07-03 09:00", 0, "1", "", "");
        load();
        showAgendaTab();

        // With two children that have events, the dialog shows the per-child filter.
        Dialog dialog = openFilter();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutFilterByChildren).getVisibility());
        dialog.findViewById(R.id.editFilterDateInit).performClick();
        // The month is zero-based, as in DatePickerDialog, so this picks 1 June 2099 and excludes
        // Polio booster on 2 May.
        pickDate(2099, 5, 1);
        dialog.findViewById(R.id.editFilterDateFin).performClick();
        // 31 August 2099 is the end date, which excludes Flu booster on 1 September.
        pickDate(2099, 7, 31);
        dialog.findViewById(R.id.editFilterType).performClick();
        // The type picked here is the field that excludes Checkup booster, the only appointment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((EditText) dialog.findViewById(R.id.editFilterByText)).setText("booster");
        dialog.findViewById(R.id.editFilterChildren).performClick();
        // Two taps on the children list, confirmed by the positive button, leave Luis out, which
        // drops Mumps booster.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPositive();
        dialog.findViewById(R.id.buttonSearchEvents).performClick();
        settle();
        assertEquals(Arrays.asList("Measles booster"), titles());
        // A filled filter icon marks an active filter.
        assertEquals(R.drawable.filterwhitefilled50, filterIcon());

        openFilter().findViewById(R.id.buttonCleanEvents).performClick();
        assertEquals(R.drawable.filterwhite50, filterIcon());
        // Every field is blank again: only the title and the buttons show text.
        assertEquals(Arrays.asList("Filter events", "Clear", "Search"), visibleTexts(dialog.getWindow().getDecorView()));
        dialog.findViewById(R.id.buttonSearchEvents).performClick();
        settle();
        // With the filter cleared, all six events return.
        assertEquals(6, titles().size());
    }

    @Test
    public void filteredLoadsKeepCacheAndAlarmsAndShowNoResultMessage() throws Exception {
        kids = startAsGuest();
        String ana = addChild("Ana", "1", "2023-01-10").getString("id");
        // The id is kept to check, after filtering, that this event's reminder still exists.
        int checkup = save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "", "");
        save(ana, "Measles", "2099-06-10 09:00", 0, "1", "", "");
        load();
        showAgendaTab();
        // Taken before any filtering, so that later filtered loads can be shown to leave the cache
        // unchanged.
        String cache = pref("cacheListAgenda");

        // With one child having events there is no per-child filter.
        Dialog dialog = openFilter();
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutFilterByChildren).getVisibility());
        // The lower-case "measles" still matches the title "Measles".
        search(dialog, "measles");
        assertEquals(Arrays.asList("Measles"), titles());
        // The filtered-out Checkup keeps its alarm for the signed-in user, whose id is in the "id"
        // preference.
        assertTrue(new AlarmsDbHandler(kids).checkAlarmExists(checkup, Integer.parseInt(pref("id"))));

        search(openFilter(), "zzz");
        assertEquals(0, titles().size());
        assertEquals(View.VISIBLE, view(R.id.layoutNoAgenda).getVisibility());
        // An empty filtered result shows the filter-specific message, not the one for an empty
        // agenda.
        assertEquals(kids.getString(R.string.no_agenda_filter), text(view(R.id.textNoAgenda)));
        assertEquals(cache, pref("cacheListAgenda"));

        // A search with every field blank is no filter.
        search(openFilter(), "");
        assertEquals(R.drawable.filterwhite50, filterIcon());
        assertEquals(Arrays.asList("Checkup", "Measles"), titles());
    }

    @Test
    public void newAppointmentFormSavesToAgendaAndRefusesEmptyTitle() throws Exception {
        kids = startAsGuest();
        addChild("Ana", "1", "2023-01-10");
        String luis = addChild("Luis", "0", "2021-06-01").getString("id");
        // Without this reload the add button would act on an activity that has no children.
        load();
        view(R.id.addAgenda).performClick();
        Activity form = follow(MedicalAppointmentScheduleActivity.class);

        // A save on the empty form only shows a toast and leaves the form open.
        form.findViewById(R.id.textTaskSave).performClick();
        assertEquals(form.getString(R.string.fill_all_agenda), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        form.findViewById(R.id.editEventChildren).performClick();
        // Item 1 is Luis, the second child added, as the saved id_user confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) form.findViewById(R.id.editEventTitle)).setText("Tetanus");
        ((EditText) form.findViewById(R.id.editEventDescription)).setText("Second dose");
        ((EditText) form.findViewById(R.id.editEventDoctorName)).setText("Dr Who");
        ((EditText) form.findViewById(R.id.editEventLocation)).setText("Clinic");
        form.findViewById(R.id.editEventDate).performClick();
        // With the zero-based month, 2 means March, which is stored as 2099-03-05.
        pickDate(2099, 2, 5);
        form.findViewById(R.id.editEventHour).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
        clickPositive();
        form.findViewById(R.id.editEventNotification).performClick();
        // Item 3 of the reminder list is stored as notification_minutes 60 with id_notification 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        form.findViewById(R.id.radioVaccine).performClick();
        form.findViewById(R.id.textTaskSave).performClick();
        // The save request runs in the background, so the test waits for the form to close rather
        // than settling for a fixed time.
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.save_task_sucess), ShadowToast.getTextOfLatestToast());

        // The only event on the back end, so index 0 is the one just saved.
        JSONObject e = fetch().getJSONObject(0);
        assertEquals(luis + "|Tetanus|Second dose|2099-03-05 14:30:00|60|3|Dr Who|Clinic|1", String.join("|",
                e.getString("id_user"), e.getString("title"), e.getString("description"), e.getString("date_init"),
                e.getString("notification_minutes"), e.getString("id_notification"), e.getString("doctor_name"),
                e.getString("location"), e.getString("is_vaccine")));
        // The finished form does not refresh the list in this test, so the test reloads it.
        kids.reloadAgenda();
        settle();
        assertEquals(Arrays.asList("Tetanus"), titles());
    }

    @Test
    public void rowOpensDetailsThenEditSavesAndDeleteRemoves() throws Exception {
        kids = startAsGuest();
        String ana = addChild("Ana", "1", "2023-01-10").getString("id");
        int id = save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "Dr Who", "");
        load();

        // A plain click opens the event read-only.
        row(0).performClick();
        Activity form = follow(MedicalAppointmentScheduleActivity.class);
        EditText title = (EditText) form.findViewById(R.id.editEventTitle);
        assertFalse(title.isEnabled());
        // Read-only, with the blank place and description hidden.
        assertEquals(Arrays.asList("Appointment", "EDIT", "Medical appointment", "Vaccine", "Checkup", "Date",
                "02 May 2099", "Time", "10:30", "Reminder", "1 hour before", "Dr Who"),
                visibleTexts(form.getWindow().getDecorView()));

        // In read-only mode, the save control switches the form to editing and does not send
        // anything.
        form.findViewById(R.id.textTaskSave).performClick();
        assertTrue(title.isEnabled());
        // In edit mode even the blank location field is shown.
        assertEquals(View.VISIBLE, form.findViewById(R.id.editEventLocation).getVisibility());
        title.setText("Checkup 2");
        // The second click sends the edit.
        form.findViewById(R.id.textTaskSave).performClick();
        waitFor(form::isFinishing);
        JSONArray all = fetch();
        assertEquals(1, all.length());
        // The same id with the new title and unchanged date shows the edit updated the event in
        // place instead of adding one.
        assertEquals(id + "|Checkup 2|2099-05-02 10:30:00", all.getJSONObject(0).getInt("id") + "|"
                + all.getJSONObject(0).getString("title") + "|" + all.getJSONObject(0).getString("date_init"));

        kids.reloadAgenda();
        settle();
        row(0).performClick();
        form = follow(MedicalAppointmentScheduleActivity.class);
        // The delete button is used after the form has been switched to edit mode.
        form.findViewById(R.id.textTaskSave).performClick();
        form.findViewById(R.id.buttonDeleteTask).performClick();
        // Confirms the delete dialog.
        clickPositive();
        waitFor(form::isFinishing);
        assertEquals(0, fetch().length());

        // The empty agenda shows its empty state and drops the cache.
        kids.reloadAgenda();
        settle();
        assertEquals(View.VISIBLE, view(R.id.layoutNoAgenda).getVisibility());
        assertEquals(kids.getString(R.string.no_agenda), text(view(R.id.textNoAgenda)));
        // pref() falls back to "", so this holds whether the key was removed or emptied.
        assertEquals("", pref("cacheListAgenda"));
    }

    @Test
    public void longPressOffersDetailsEditAndDelete() throws Exception {
        kids = startAsGuest();
        String ana = addChild("Ana", "1", "2023-01-10").getString("id");
        int id = save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "", "");
        load();
        // The row is built once and all three long presses reuse it.
        View item = row(0);

        item.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textOptionDetails).performClick();
        // The intent is only inspected here; no activity is built from it.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MedicalAppointmentScheduleActivity.class.getName(), details.getComponent().getClassName());
        // Details mode is details=1 and edit=0 with the event's id, all read as int extras with -1
        // when missing.
        assertEquals("1|0|" + id, details.getIntExtra("details", -1) + "|" + details.getIntExtra("edit", -1) + "|"
                + details.getIntExtra("id_event", -1));

        item.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textOptionEdit).performClick();
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The edit intent is launched directly to check that it opens the form editable.
        Activity form = Robolectric.buildActivity(MedicalAppointmentScheduleActivity.class, edit).setup().get();
        assertTrue(form.findViewById(R.id.editEventTitle).isEnabled());

        item.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textOptionDelete).performClick();
        clickPositive();
        // The delete runs from KidsActivity, so settle lets its request and the list refresh
        // finish.
        settle();
        assertEquals(0, fetch().length());
        assertEquals(0, titles().size());
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", and
     * position 1 is the agenda page; if the page has not been created yet, the lookup returns null
     * and the call fails.
     */
    private View view(int id) {
        return kids.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
                .getView().findViewById(id);
    }

    private void load() {
        // Both refresh calls run before settle(), so the background fetch and its reply are
        // finished when load() returns.
        kids.cleanBlockCharts();
        kids.reloadAgenda();
        settle();
    }

    private void showAgendaTab() {
        // Tab 1 is the agenda page, the same position view() looks up.
        kids.getSupportActionBar().getTabAt(1).select();
        settle();
    }

    /** The event part of the list row at the position, as the app's adapter builds it. */
    private View row(int position) {
        ListView list = (ListView) view(R.id.listAgenda);
        // A null convertView makes the adapter build a fresh row on each call, so a row view is
        // never reused between positions.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.layoutAgendaItem);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter, so filtered results count while the cache does not.
        for (int i = 0; i < ((ListView) view(R.id.listAgenda)).getAdapter().getCount(); i++)
            titles.add(text(row(i).findViewById(R.id.textEventTitle)));
        return titles;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private Dialog openFilter() {
        // The search action's view is clicked, and the dialog it opens is the most recent one
        // shown.
        kids.findViewById(R.id.action_search).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void search(Dialog filter, String text) {
        ((EditText) filter.findViewById(R.id.editFilterByText)).setText(text);
        filter.findViewById(R.id.buttonSearchEvents).performClick();
        settle();
    }

    private int filterIcon() {
        ActionMenuItemView action = (ActionMenuItemView) kids.findViewById(R.id.action_search);
        // The shadow reports the resource the icon drawable came from, which tells the plain icon
        // from the filled one.
        return shadowOf(action.getItemData().getIcon()).getCreatedFromResId();
    }

    /** Dialog buttons answer through a posted message, hence the idle. */
    private static void clickPositive() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDate(int year, int month, int day) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        clickPositive();
    }

    private static void swipeDown(View v) {
        // Every event shares the same down time, and event times grow with y, so the gesture spans
        // 900 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // A downward drag in 40-pixel steps from y=10 to y=800, far enough to trigger the
        // pull-to-refresh.
        for (int y = 40; y <= 800; y += 40)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        // The spinner's animation runs during this simulated second before its end is forced
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but not View.onAnimationEnd, where the layout
        // calls its refresh listener; make the call that drawing makes at the animation's end.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (!(((ViewGroup) v).getChildAt(i) instanceof ListView))
                ReflectionHelpers.callInstanceMethod(((ViewGroup) v).getChildAt(i), "onAnimationEnd");
    }

    /** Saves an event on the back end with the request the form sends; returns its id. */
    static int save(String child, String title, String date, int minutes, String vaccine, String doctor, String place)
            throws Exception {
        // The action "save" goes to the "agenda" endpoint, built without the user parameters.
        List<NameValuePair> p = CommonHLS.getPlatformParamsNoUser(RuntimeEnvironment.getApplication(), "save");
        // Flat key-value pairs; id_notification is "3" for 60 minutes and "0" otherwise, the same
        // pairing the form produced in the new-appointment test.
        String[] values = {"id_user", child, "title", title, "description", "", "date_init", date,
                "notification_minutes", String.valueOf(minutes), "id_notification", minutes == 60 ? "3" : "0",
                "doctor_name", doctor, "location", place, "is_vaccine", vaccine};
        for (int i = 0; i < values.length; i += 2)
            p.add(new BasicNameValuePair(values[i], values[i + 1]));
        // The reply is an array whose first object carries the saved record under "data".
        return new JSONParser().getJSONFromUrl("agenda", p).getJSONObject(0).getJSONObject("data").getInt("id");
    }

    private static JSONArray fetch() throws Exception {
        List<NameValuePair> p = CommonHLS.getPlatformParamsNoUser(RuntimeEnvironment.getApplication(), "fetch");
        // The event records are in "data" of the first reply object; the tests read its length and
        // fields.
        return new JSONParser().getJSONFromUrl("agenda", p).getJSONObject(0).getJSONArray("data");
    }
}
