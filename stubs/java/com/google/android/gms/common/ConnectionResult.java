// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not available
// here). It never has a resolution, because there is no Play services app.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("stand-in: nothing can resolve a missing Play services app");
    }
}
