/*
 * Ignores every broadcast; onReceive returns without using its context or intent.
 */
package com.pelnenex.percentiles.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateEpisodesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctxt, Intent i) {
    }
}
