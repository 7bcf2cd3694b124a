/*
 * Tests agenda reminders end to end. Each test saves events for a guest's child on the server,
 * then reloads the agenda so KidsActivity stores and sets their alarms. It then fires those alarms
 * through Robolectric's alarm and notification shadows and checks what is posted. Helpers find an
 * alarm by its "idEvent" extra, count the notifications from a single firing, and delete events on
 * the server followed by a reload.
 */
package com.pelnenex.percentiles;

import static com.pelnenex.percentiles.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.db.AlarmsDbHandler;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.JSONParser;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** Reminders of agenda events: stored and scheduled alarms, the notification and its actions, boot. */
@RunWith(RobolectricTestRunner.class)
public class AgendaRemindersTest {

    KidsActivity kids;
    /**
     * Server id of the child that every event in these tests belongs to.
     */
    String ana;

    @Before
    public void guestWithChild() throws Exception {
        // AlarmsDbHandler keeps one static instance; drop the one bound to an earlier test's application.
        ReflectionHelpers.setStaticField(AlarmsDbHandler.class, "sInstance", null);
        kids = startAsGuest();
        ana = addChild("Ana", "1", "2023-01-10").getString("id");
    }

    @Test
    public void futureAppointmentIsRemindedThenSnoozedAndDismissed() throws Exception {
        // Returns the new event id; the fourth argument is the reminder lead in minutes.
        int checkup = AgendaTest.save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "", "");
        AgendaTest.save(ana, "No lead time", "2099-05-03 10:30", 0, "0", "", "");
        AgendaTest.save(ana, "Past", "2020-05-03 10:30", 60, "0", "", "");
        load();
        assertTrue(new AlarmsDbHandler(kids).checkAlarmExists(checkup, tutor()));
        // Writes the status straight to the local table and reads it back, using the event id and
        // tutor id as the key.
        new AlarmsDbHandler(kids).updateStatusById(checkup, 1);
        Cursor stored = new AlarmsDbHandler(kids).fetchRowById(checkup, tutor());
        assertEquals(1, stored.getInt(stored.getColumnIndex(AlarmsDbHandler.KEY_STATUS)));
        stored.close();
        // Only the checkup is set: the event with a lead of 0 and the one in the past get no
        // alarm.
        List<ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        // A lead of 60 minutes before 10:30 gives 09:30. Both sides are cut to whole minutes, so
        // seconds and milliseconds in the set time don't matter.
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2099-05-02 09:30").getTime();
        assertEquals(at / 60000, alarms.get(0).triggerAtTime / 60000);

        alarms().fireAlarm(alarms.get(0));
        settle();
        Notification reminder = notifications().get(0);
        assertEquals("Checkup", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Saturday, 02 May at 09:30", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("In 30 min|Dismiss", reminder.actions[0].title + "|" + reminder.actions[1].title);

        // Action 0 snoozes: the notification goes away and the alarm is set again about 30 minutes
        // from now, within a one-minute margin.
        reminder.actions[0].actionIntent.send();
        settle();
        assertEquals(0, notifications().size());
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm snooze = alarmOf(checkup);
        assertTrue(Math.abs(snooze.triggerAtTime - System.currentTimeMillis() - 30 * 60000) < 60000);

        // The snoozed reminder comes again; it is delivered while still set, so the dismissal's cancel shows.
        snooze.operation.send();
        settle();
        // Action 1 dismisses: it removes the notification and cancels the snoozed alarm, leaving
        // none set.
        notifications().get(0).actions[1].actionIntent.send();
        settle();
        assertEquals(0, notifications().size());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void noReminderWithNotificationsOffForAnotherTutorOrForDeletedEvents() throws Exception {
        int checkup = AgendaTest.save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "", "");
        int dentist = AgendaTest.save(ana, "Dentist", "2099-05-04 10:00", 60, "0", "", "");
        load();
        ScheduledAlarm checkupAlarm = alarmOf(checkup), dentistAlarm = alarmOf(dentist);

        // Each check clears the shade and fires the dentist alarm once. With notifications off, or
        // with a member id one above the tutor's, nothing is posted; with the matching id, one
        // notification is posted.
        CommonHLS.setPreferenceBoolByKey(kids, "notifications", false);
        assertEquals(0, posted(dentistAlarm));
        CommonHLS.setPreferenceBoolByKey(kids, "notifications", true);
        CommonHLS.setPreferenceByKey(kids, "id_member", String.valueOf(tutor() + 1));
        assertEquals(0, posted(dentistAlarm));
        CommonHLS.setPreferenceByKey(kids, "id_member", String.valueOf(tutor()));
        assertEquals(1, posted(dentistAlarm));

        // A deleted event loses its stored alarm at the next load, so its set alarm posts nothing:
        // first with another event left, then as the last one.
        delete(checkup);
        assertEquals(0, posted(checkupAlarm));
        assertEquals(1, posted(dentistAlarm));
        delete(dentist);
        assertEquals(0, posted(dentistAlarm));
    }

    @Test
    public void bootReschedulesStoredAlarmsOfSignedInTutor() throws Exception {
        int checkup = AgendaTest.save(ana, "Checkup", "2099-05-02 10:30", 60, "0", "", "");
        load();
        AlarmManager manager = (AlarmManager) kids.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm set = alarmOf(checkup);

        // A restart drops every alarm; the boot broadcast sets the stored ones again.
        manager.cancel(set.operation);
        kids.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The rescheduled trigger equals the original to the minute, so the boot path restores the
        // stored time.
        assertEquals(set.triggerAtTime / 60000, alarmOf(checkup).triggerAtTime / 60000);

        // Signed out (logging out clears the preferences): nothing is set.
        manager.cancel(set.operation);
        CommonHLS.clearPreferences(kids);
        kids.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    /**
     * Lifts the charts block and reloads the agenda, which stores and sets alarms for the server's
     * events; settle lets the async reply finish.
     */
    private void load() {
        kids.cleanBlockCharts();
        kids.reloadAgenda();
        settle();
    }

    /**
     * The signed-in tutor's id, read from the "id" preference; stored alarms are looked up by it.
     */
    private int tutor() {
        return Integer.parseInt(pref("id"));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) kids.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches on the "idEvent" extra of each alarm's PendingIntent, with 0 for an alarm that lacks
     * it, and fails the test when no alarm matches.
     */
    private ScheduledAlarm alarmOf(int idEvent) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("idEvent", 0) == idEvent)
                return a;
        throw new AssertionError("no alarm for event " + idEvent);
    }

    /** Clears the shade, lets the alarm go off and counts the notifications then shown. */
    private int posted(ScheduledAlarm alarm) throws Exception {
        ((NotificationManager) kids.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Sending the PendingIntent delivers the alarm at once, without waiting for its trigger
        // time.
        alarm.operation.send();
        settle();
        return notifications().size();
    }

    /**
     * Deletes through the "agenda" controller with the signed-in platform params, then reloads so
     * the app drops the event's stored alarm.
     */
    private void delete(int idEvent) throws Exception {
        List<NameValuePair> p = CommonHLS.getPlatformParams(kids, "delete");
        p.add(new BasicNameValuePair("id", String.valueOf(idEvent)));
        new JSONParser().getJSONFromUrl("agenda", p);
        kids.reloadAgenda();
        settle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) kids.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
