package com.pelnenex.percentiles.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnenex.percentiles.db.AlarmsDbHandler;
import com.pelnenex.percentiles.library.CommonHLS;

/**
 * Reloads stored alarms, for example after the system clears them.
 */
public class UpdateAlarmsReceiver extends BroadcastReceiver
{
    AlarmsDbHandler dbHelper;
    @Override
    public void onReceive(Context ctx, Intent i)
    {
        // No alarms are reloaded while no id is stored, or the stored id is "0".
        if(!CommonHLS.getPreferenceByKey(ctx, "id", "0").equals("0")){
            dbHelper = AlarmsDbHandler.getInstance(ctx);
            dbHelper.fetchAll();
        }

    }
}
