/*
 * Checks that saving a measurement in PhysicalAreaTaskActivity leaves exactly one RTC_WAKEUP alarm
 * about 30 days ahead. The alarm's broadcast must target EpisodesReceiver with the child's id and
 * full name. alarmIn30Days reads that single alarm from ShadowAlarmManager and returns its
 * PendingIntent. fire sends the intent, drains the main looper and returns what
 * NotificationManager then holds. Because fire clears notifications first, one reminder can be
 * fired again and again, including after the "notifications" or "notification_report" preference
 * is switched off, when nothing may be posted.
 */
package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.PhysicalAreaTaskActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.library.EpisodesReceiver;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The 30-day reminder that saving a measurement schedules (CommonHLS.setEventAlarm) and the
 * notification EpisodesReceiver posts when it fires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeasurementReminderTest {

    @Test
    public void savedMeasurementRemindsIn30DaysUnlessNotificationsAreOff() throws Exception {
        KidsActivity kids = AppTestSupport.startAsGuest();
        // A child born 14 months ago. Its id is kept as a string and later compared with the int
        // extra the alarm carries.
        String ana = AppTestSupport.addChild("Ana", "1", LocalDate.now().minusMonths(14).toString()).getString("id");
        kids.cleanBlockCharts();
        MeasurementsTest.tab(kids).findViewById(R.id.addEpisode).performClick();
        PhysicalAreaTaskActivity f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        ((EditText) f.findViewById(R.id.editEventHeight)).setText("75");
        // Taken just before the save so the alarm's trigger time can be bounded from below.
        long before = System.currentTimeMillis();
        MeasurementsTest.saveForm(f);

        PendingIntent reminder = alarmIn30Days(before);
        Intent sent = shadowOf(reminder).getSavedIntent();
        assertEquals(EpisodesReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(Integer.parseInt(ana), sent.getIntExtra("idPatient", 0));
        assertEquals("Ana Test", sent.getStringExtra("patientName"));

        // fire clears earlier notifications each time, so the two calls check title and text
        // independently.
        assertEquals("Ana Test's check-up", fire(reminder).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to measure Ana Test again.", fire(reminder).extras.getString(Notification.EXTRA_TEXT));

        // A name ending in "s" takes the title without an "s" after the apostrophe; its save replaces the alarm.
        AppTestSupport.addChild("Luis", "Reyes", "0", LocalDate.now().minusMonths(6).toString());
        MeasurementsTest.tab(kids).findViewById(R.id.addEpisode).performClick();
        f = AppTestSupport.follow(PhysicalAreaTaskActivity.class);
        f.findViewById(R.id.editEventChildren).performClick();
        // The child chooser lists children in stored order, so item 1 is the second child.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) f.findViewById(R.id.editEventWeight)).setText("7.5");
        before = System.currentTimeMillis();
        MeasurementsTest.saveForm(f);
        // alarmIn30Days still finds exactly one alarm, so the second save replaced the first alarm
        // instead of adding one.
        reminder = alarmIn30Days(before);
        assertEquals("Luis Reyes' check-up", fire(reminder).extras.getString(Notification.EXTRA_TITLE));

        Application app = RuntimeEnvironment.getApplication();
        CommonHLS.setPreferenceBoolByKey(app, "notifications", false);
        // With notifications off, the receiver posts nothing and fire returns null.
        assertEquals(null, fire(reminder));
        CommonHLS.setPreferenceBoolByKey(app, "notifications", true);
        CommonHLS.setPreferenceBoolByKey(app, "notification_report", false);
        // Turning notifications back on while notification_report is off still posts nothing, so
        // both flags must be on.
        assertEquals(null, fire(reminder));
    }

    /** The one scheduled alarm: RTC_WAKEUP, 30 days after the save. */
    private static PendingIntent alarmIn30Days(long before) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Anything other than exactly one alarm fails the test, so extra or missing alarms are
        // caught.
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, above int's 2,147,483,647. The 30L keeps the
        // product in long arithmetic. The trigger must lie between 30 days after before and 30
        // days after now.
        long in30Days = before + 30L * 24 * 3600 * 1000;
        assertTrue(alarm.getTriggerAtMs() >= in30Days && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        return alarm.operation;
    }

    /** Sends the alarm's broadcast and returns the notification it posted, or null. */
    private static Notification fire(PendingIntent reminder) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the list so any notification found afterwards was posted by this broadcast.
        nm.cancelAll();
        reminder.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // One broadcast may post at most one notification.
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }
}
