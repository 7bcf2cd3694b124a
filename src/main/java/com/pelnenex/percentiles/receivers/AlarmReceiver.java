/*
 * Turns a scheduled event alarm into a notification, but only when the notifications and
 * notification_agenda settings are on, the alarm's idUser equals the stored id_member preference,
 * and dbHelper.checkAlarmExists reports true. The notification has two action buttons that
 * broadcast to PendingReceiver. The repeat action carries all the alarm extras so that receiver
 * can schedule this one again. The cancel action carries only idEvent. Tapping the body opens
 * KidsActivity with position 1.
 */
package com.pelnenex.percentiles.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.db.AlarmsDbHandler;
import com.pelnenex.percentiles.library.CommonHLS;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These action strings must equal PendingReceiver's REPEAT_ACTION and CANCEL_ACTION, which it
     * compares with equals to choose between rescheduling and cancelling.
     */
    private static final String REPEAT_ACTION = "repeat";
    private static final String CANCEL_ACTION = "cancel";

    @Override
    public void onReceive(Context context, Intent intent) {

        Boolean userNotifications = CommonHLS.getBoolByKey(context, "notifications", true);
        Boolean userNotificationsEvents = CommonHLS.getBoolByKey(context, "notification_agenda", true);
        Boolean userSound = CommonHLS.getBoolByKey(context, "notification_sound", true);
        Boolean userVibration = CommonHLS.getBoolByKey(context, "notification_vibration", true);
        // getInt yields 0 when idUser is missing, so such an alarm passes the member check below
        // only if id_member is stored as "0".
        Integer idUser = intent.getExtras().getInt("idUser");

        if(userNotifications && userNotificationsEvents){

            // Only notify if the alarm belongs to the currently selected member
            if(CommonHLS.getPreferenceByKey(context, "id_member", "-1").matches(Integer.toString(idUser))){

                Integer idEvent = intent.getExtras().getInt("idEvent");
                String title = intent.getExtras().getString("title");
                String sReminder = intent.getExtras().getString("dateEvent");

                // An empty dateEvent stays empty. Otherwise the yyyy-MM-dd part of the yyyy-MM-dd
                // HH:mm:ss value is compared with dateNowISO(). If they are equal the text is
                // alarm_today with HH:mm; if not, it is alarm_date with the weekday, day, month
                // and HH:mm.
                if(!sReminder.matches("")){
                    if(CommonHLS.dateNowISO().matches(CommonHLS.getDateTransform(sReminder, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")))
                        sReminder = String.format(context.getString(R.string.alarm_today), CommonHLS.getDateTransform(sReminder, "yyyy-MM-dd HH:mm:ss", "HH:mm"));
                    else
                        sReminder = String.format(context.getString(R.string.alarm_date), CommonHLS.getDateTransform(sReminder, "yyyy-MM-dd HH:mm:ss", "EEEE, dd MMMM"), CommonHLS.getDateTransform(sReminder, "yyyy-MM-dd HH:mm:ss", "HH:mm"));
                }

                Integer idIconNotification = R.drawable.calendarwhite64;
                AlarmsDbHandler dbHelper = AlarmsDbHandler.getInstance(context);
                // Returning here posts nothing, so when checkAlarmExists reports false the alarm
                // fires without any notification.
                if(!dbHelper.checkAlarmExists(idEvent, idUser)){
                    return ;
                }

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notIntent = new Intent(context, KidsActivity.class);
                notIntent.setClass(context,KidsActivity.class);
                notIntent.putExtra("position", 1);

                notIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // Uses the raw dateEvent rather than the formatted sReminder, so PendingReceiver
                // can schedule an alarm with exactly the extras this receiver expects.
                Intent repeatReceive = new Intent(context, PendingReceiver.class);
                repeatReceive.putExtra("repeatAlarm", true);
                repeatReceive.putExtra("idEvent", idEvent);
                repeatReceive.putExtra("idUser", idUser);
                repeatReceive.putExtra("title", title);
                repeatReceive.putExtra("dateEvent", intent.getExtras().getString("dateEvent"));
                repeatReceive.setAction(REPEAT_ACTION);
                // Both action PendingIntents use idEvent as request code, and their different
                // actions keep them distinct. FLAG_CANCEL_CURRENT drops any earlier one for the
                // same event, so stale extras are not reused.
                PendingIntent pendingIntentRepeat = PendingIntent.getBroadcast(context, idEvent, repeatReceive, PendingIntent.FLAG_CANCEL_CURRENT);


                Intent dismissIntent = new Intent(context, PendingReceiver.class);
                dismissIntent.setAction(CANCEL_ACTION);
                dismissIntent.putExtra("idEvent", idEvent);
                PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, idEvent, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(idIconNotification)
                    .setColor(context.getResources().getColor(R.color.google_purple_bar))
                    .setContentTitle(title)
                    .setContentText(sReminder)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(0)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(sReminder))
                    .addAction(R.drawable.remindergrey50, context.getString(R.string.in_30_mins), pendingIntentRepeat)
                    .addAction(R.drawable.cancelgrey50, context.getString(R.string.forget), pendingIntentCancel);


                if(userSound){
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSound(alarmSound);
                }

                if(userVibration)
                    builder.setVibrate(new long[] { 0, 500, 250, 500 });

                builder.setLights(Color.GREEN, 500, 500);

                // This has the same identity as GCMIntentService's content PendingIntent, so
                // FLAG_UPDATE_CURRENT sets its position extra to 1.
                PendingIntent contIntent = PendingIntent.getActivity(context, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(contIntent);
                Notification noti = builder.build();
                noti.flags |= Notification.FLAG_AUTO_CANCEL;

                // The fixed id 1 replaces any notification already shown under that id, including
                // push notifications from GCMIntentService.
                mNotificationManager.notify(1, noti);
                CommonHLS.setPreferenceByKey(context, "type_last_notification", "calendar");
            }
        }
    }
}
