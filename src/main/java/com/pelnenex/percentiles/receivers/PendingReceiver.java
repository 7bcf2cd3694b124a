/*
 * Handles the two action buttons of the event notification built by AlarmReceiver. A cancel
 * broadcast passes idEvent to CommonHLS.cancelEventAlarm. A repeat broadcast schedules
 * AlarmReceiver again half an hour later with the same extras. In both cases all of the app's
 * notifications are then cleared.
 */
package com.pelnenex.percentiles.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenex.percentiles.library.CommonHLS;

import java.util.Calendar;

public class PendingReceiver extends BroadcastReceiver {

    private static final String REPEAT_ACTION = "repeat";
    private static final String CANCEL_ACTION = "cancel";

    /**
     * onReceive sets this before startRepeatingAlarm reads it, so startRepeatingAlarm must only
     * run after onReceive has stored a bundle.
     */
    Bundle alarmsBundle;
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        alarmsBundle = intent.getExtras();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A broadcast without extras does nothing, and the notification stays in place.
        if (alarmsBundle != null) {
            if (CANCEL_ACTION.equals(action)) {

                //CANCELAR NOTIFICACION Y EVENTO
                Integer idEvent = alarmsBundle.getInt("idEvent");
                CommonHLS.cancelEventAlarm(context, idEvent);

                notificationManager.cancelAll();
            } else if (REPEAT_ACTION.equals(action)) {
                startRepeatingAlarm(context);
                notificationManager.cancelAll();
            }
        }
    }

    public void startRepeatingAlarm(Context context) {
        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);

        Integer idEvent = alarmsBundle.getInt("idEvent");
        String title = alarmsBundle.getString("title");
        Integer idUser = alarmsBundle.getInt("idUser");
        String dateEvent = alarmsBundle.getString("dateEvent");

        intent.putExtra("idEvent", idEvent);
        intent.putExtra("idUser", idUser);
        intent.putExtra("title", title);
        intent.putExtra("dateEvent", dateEvent);

        // This has the same request code and component as any earlier repeat for this event.
        // FLAG_UPDATE_CURRENT refreshes its extras, and am.set replaces the earlier pending alarm
        // instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idEvent, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(System.currentTimeMillis());

        // Snooze: fire the alarm again in 30 minutes
        am.set(AlarmManager.RTC_WAKEUP, (updateTime.getTimeInMillis()+AlarmManager.INTERVAL_HALF_HOUR), pendingIntent);
    }

}
