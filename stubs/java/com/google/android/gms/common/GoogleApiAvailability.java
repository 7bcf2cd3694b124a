// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
// available here). Play services count as present unless a test calls setStandInAvailable(false).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static volatile boolean available = true;

    /** Test control: false makes every check report ConnectionResult.SERVICE_MISSING. */
    public static void setStandInAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** Test control: back to the default (present). */
    public static void resetStandIn() {
        available = true;
    }

    /** Status the stand-in reports; also used by the stand-in GoogleApiClient. */
    public static int getStandInStatus() {
        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return getStandInStatus();
    }

    /**
     * Every failure counts as resolvable here; the real check accepts only some codes, such as
     * SERVICE_MISSING.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available on this device (error "
                        + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
