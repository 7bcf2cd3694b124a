/*
 * Posts a notification about a patient when the broadcast arrives, provided the notifications and
 * notification_report preferences are both on; each preference defaults to true when unset. The
 * patient's name comes from the intent extras and fills the string resources used for the title
 * and text. Sound and vibration are added only if their preferences are on. Tapping the
 * notification opens KidsActivity and dismisses the notification.
 */
package com.pelnenex.percentiles.library;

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

public class EpisodesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Boolean userNotifications = CommonHLS.getBoolByKey(context,"notifications",true);
        Boolean userNotificationsEvents = CommonHLS.getBoolByKey(context,"notification_report",true);
        Boolean userSound = CommonHLS.getBoolByKey(context,"notification_sound",true);
        Boolean userVibration = CommonHLS.getBoolByKey(context,"notification_vibration",true);

        if (userNotifications) {
            if(userNotificationsEvents) {

                // Requires the intent to carry extras. A missing idPatient reads as 0 and is not
                // used further, and a missing patientName is null and fails at the name check
                // below.
                Integer idPatient = intent.getExtras().getInt("idPatient");
                String patientName = intent.getExtras().getString("patientName");


                Integer idIconNotification = R.drawable.babycrywhite64;
                Intent updateIntent = new Intent(context, KidsActivity.class);
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                String title;

                // Chooses the alarm_title_s wording when the name's last character is exactly a
                // lowercase s, as in "Lucas"; "LUCAS" takes alarm_title. An empty name makes
                // substring(-1) throw.
                if(patientName.substring(patientName.length() - 1).matches("s")) {
                    title = String.format(context.getString(R.string.alarm_title_s), patientName);
                }else {
                    title = String.format(context.getString(R.string.alarm_title), patientName);
                }
                String content = String.format(context.getString(R.string.alarm_content), patientName );

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(idIconNotification)
                        .setColor(context.getResources().getColor(R.color.google_purple_bar))
                        .setContentTitle(title)
                        .setContentText(content)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setWhen(0)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

                if (userSound) {
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSound(alarmSound);
                }

                if (userVibration) {
                    // Timings in milliseconds: wait 0, vibrate 500, pause 250, vibrate 500.
                    long[] vibrate = {0, 500, 250, 500};
                    builder.setVibrate(vibrate);
                }

                // The LED is green, on 500 ms and off 500 ms.
                builder.setLights(Color.GREEN, 500, 500);




                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                // KidsActivity across alarms.
                PendingIntent contIntent = PendingIntent.getActivity(
                        context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contIntent);
                Notification noti = builder.build();
                // Auto-cancel removes the notification once it is tapped.
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                // A fixed ID means each new alarm replaces the one already shown instead of adding
                // another.
                int notificationId = 1;
                mNotificationManager.notify(notificationId, noti);
            }
        }
    }
}
