// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (not available here).
// getToken returns the stand-in push token (a test sets it with setStandInToken; null makes
// getToken throw IOException, as when the service is unreachable).
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class InstanceID {

    // One token for this install, issued when the service first starts.
    private static final String DEFAULT_TOKEN = UUID.randomUUID().toString();

    private static InstanceID instance;
    private static volatile String token = DEFAULT_TOKEN;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    /**
     * Returns at once and ignores scope and extras, while getToken in Play services blocks on a
     * network call.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        requests.add(authorizedEntity);
        String t = token;
        if (t == null) {
            throw new IOException("stand-in: no push token set");
        }
        return t;
    }

    /** Test control: the token getToken returns; null makes getToken throw IOException. */
    public static void setStandInToken(String pushToken) {
        token = pushToken;
    }

    /** Test control: sender ids passed to getToken, in order. */
    public static List<String> getStandInTokenRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test control: default token, empty request log. */
    public static void resetStandIn() {
        token = DEFAULT_TOKEN;
        requests.clear();
    }
}
