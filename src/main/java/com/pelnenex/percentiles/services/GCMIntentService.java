/*
 * Handles push messages on an IntentService worker thread. A type of join_code or deny_tutor
 * becomes a notification naming the sender, if the user's notifications setting is on. Any
 * non-empty message also restarts KidsActivity with reloadAll when the isMainActivity preference
 * is true. onHandleIntent sets the tabPosition field that showCommonNotification later reads.
 * Every call ends by releasing the wake lock held by GCMBroadcastReceiver.
 */
package com.pelnenex.percentiles.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pelnenex.percentiles.R;
import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.library.CommonHLS;
import com.pelnenex.percentiles.receivers.GCMBroadcastReceiver;

public class GCMIntentService extends IntentService {

    Bundle extras;
    String idTutor;


    private static final String ACTION_JOIN_CODE = "join_code";
    private static final String ACTION_DENY_TUTOR = "deny_tutor";

    /**
     * Reset to 3 on every message and sent to KidsActivity as the position extra.
     */
    Integer tabPosition=0;

    /**
     * Integer.parseInt turns "1" into id 1, the same id AlarmReceiver posts under, so the two
     * kinds of notification replace each other.
     */
    String idNotification= "";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        tabPosition=3;
        extras = intent.getExtras();
        idTutor = CommonHLS.getPreferenceByKey(getApplicationContext(), "id", "");
        idNotification = "1";//Las notificaciones siempre tienen un codigo del mismo valor
        Boolean userNotifications = CommonHLS.getBoolByKey(getApplicationContext(), "notifications", true);

        if (!extras.isEmpty()) {

            // matches needs the whole type to equal join_code or deny_tutor, since neither
            // contains regex metacharacters. Any other type shows nothing but still reaches the
            // reload step.
            if(extras.containsKey("type") && extras.getString("type").matches(ACTION_JOIN_CODE) && userNotifications)
                showCommonNotification(getString(R.string.alert_join_code), getString(R.string.msg_join_code), extras.getString("tutor_name"), R.color.google_teal, R.drawable.familyadd64 );
            else if(extras.containsKey("type") && extras.getString("type").matches(ACTION_DENY_TUTOR) && userNotifications)
                showCommonNotification(getString(R.string.alert_deny_tutor), getString(R.string.msg_deny_tutor), extras.getString("user_name"), R.color.google_red_400, R.drawable.familycancel64 );

            // This runs whatever the type was. FLAG_ACTIVITY_NEW_TASK lets the service, which has
            // no activity task of its own, start KidsActivity.
            if(CommonHLS.getBoolByKey(getApplicationContext(), "isMainActivity", false)){

                Intent kidsIntent = new Intent(getApplicationContext(), KidsActivity.class);
                kidsIntent.putExtra("reloadAll", true);
                kidsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(kidsIntent);
            }

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Posts nothing unless the stored id is non-empty. contentText is a format template: for
     * join_code, msg_join_code is filled with tutor_name, and an empty userName leaves the
     * template unformatted.
     */
    protected void showCommonNotification(String title, String contentText, String userName, Integer idColor, Integer idIcon) {

        String idTutor = CommonHLS.getPreferenceByKey(getApplicationContext(), "id", "");
        Boolean userSound = CommonHLS.getBoolByKey(getApplicationContext(), "notification_sound", true);
        Boolean userVibration = CommonHLS.getBoolByKey(getApplicationContext(), "notification_vibration", true);

        if(!idTutor.matches("")){
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent updateIntent = new Intent(getApplicationContext(), KidsActivity.class);
            updateIntent.putExtra("position", tabPosition);

            if(!userName.matches(""))
                contentText = String.format(contentText, userName);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(idIcon)
                .setColor(getResources().getColor(idColor))
                .setContentTitle(title)
                .setContentText(contentText)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setWhen(0)
                // Sound and vibration follow the user's settings below, so only the lights are
                // left to the defaults.
                .setDefaults(Notification.DEFAULT_LIGHTS);

            if(userSound){
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(alarmSound);
            }

            if(userVibration)
                builder.setVibrate(new long[] { 0, 500, 250, 500 });

            builder.setLights(Color.GREEN, 500, 500);

            // Request code 0 and no action make this the same PendingIntent as AlarmReceiver's
            // content intent. FLAG_UPDATE_CURRENT leaves position set by whichever notification
            // was posted last.
            PendingIntent contIntent = PendingIntent.getActivity(getApplicationContext(), 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contIntent);
            Notification noti = builder.build();

            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(Integer.parseInt(idNotification), noti);
        }

    }
}
