// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not
// available here): only the scope constant used to ask InstanceID for a push token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /**
     * Play services defines this constant as "GCM", not "push".
     */
    public static final String INSTANCE_ID_SCOPE = "push";

    private GoogleCloudMessaging() {
    }
}
