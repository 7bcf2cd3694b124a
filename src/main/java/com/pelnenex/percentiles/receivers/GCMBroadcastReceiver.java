package com.pelnenex.percentiles.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelnenex.percentiles.services.GCMIntentService;

/**
 * Receives push messages and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // setComponent retargets the received intent itself, so its message extras reach
        // GCMIntentService. The wake lock is held from here.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(android.app.Activity.RESULT_OK);
    }
}
