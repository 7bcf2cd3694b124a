// Stand-in for the Facebook SDK's com.facebook.GraphRequest (not available here). No network:
// executeAsync answers on the main thread. GET me returns the stand-in profile; any other request
// returns {"success":true}. Tests change the profile with setStandInProfile and read the log of
// requests with getStandInRequests.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static volatile JSONObject profile = defaultProfile();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private final GraphJSONObjectCallback jsonCallback;

    /**
     * The token and parameters are dropped, whereas the SDK sends both with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this(graphPath, httpMethod, callback, null);
    }

    private GraphRequest(String graphPath, HttpMethod httpMethod, Callback callback,
                         GraphJSONObjectCallback jsonCallback) {
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
        this.jsonCallback = jsonCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest("me", HttpMethod.GET, null, callback);
    }

    /** The app always asks for the same profile fields, so the stand-in returns the whole profile. */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        requests.add(httpMethod + " " + graphPath);
        // This never builds an error response, unlike the SDK when a call fails.
        final GraphResponse response = new GraphResponse(body());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (jsonCallback != null) {
                    jsonCallback.onCompleted(response.getJSONObject(), response);
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject body() {
        try {
            // Only the exact path "me" gets the profile; the SDK treats "/me" the same.
            if (httpMethod == HttpMethod.GET && graphPath.equals("me")) {
                return new JSONObject(profile.toString());
            }
            return new JSONObject().put("success", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject defaultProfile() {
        try {
            return new JSONObject()
                    .put("id", "1000000000000001")
                    .put("name", "Stand-in Facebook User")
                    .put("email", "standin.facebook@example.com");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test control: the profile GET me returns (a copy is kept). Leave out "email" to try the no-email path. */
    public static void setStandInProfile(JSONObject newProfile) {
        try {
            profile = new JSONObject(newProfile.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test control: "METHOD path" of every request executed, e.g. "GET me", "DELETE /me/permissions/". */
    public static List<String> getStandInRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test control: default profile, empty log, no current token. */
    public static void resetStandIn() {
        profile = defaultProfile();
        requests.clear();
        AccessToken.setCurrentAccessToken(null);
    }
}
