// Stand-in for the Facebook SDK's com.facebook.GraphRequest (not available here). No network:
// executeAsync answers on the main thread. GET /me returns the stand-in profile (only the keys
// named in the "fields" parameter, when given); any other request returns {"success":true}.
// Without a current access token the request fails. Tests change the profile with
// setStandInProfile and read the log of requests with getStandInRequests.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private final GraphJSONObjectCallback jsonCallback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, parameters, httpMethod, callback, null);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                         HttpMethod httpMethod, Callback callback,
                         GraphJSONObjectCallback jsonCallback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
        this.jsonCallback = jsonCallback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        requests.add(httpMethod + " " + graphPath);
        final GraphResponse response = run();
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

    private GraphResponse run() {
        if (accessToken == null) {
            return new GraphResponse(null, "An active access token must be used to query information about the current user.");
        }
        try {
            String path = graphPath.replaceAll("^/+|/+$", "");
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                JSONObject all = profile;
                if (all == null) {
                    return new GraphResponse(null, "No stand-in profile.");
                }
                return new GraphResponse(selectFields(all, parameters.getString("fields")), null);
            }
            return new GraphResponse(new JSONObject().put("success", true), null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }

    private static JSONObject selectFields(JSONObject all, String fields) throws JSONException {
        JSONObject copy = new JSONObject(all.toString());
        if (fields == null || fields.trim().isEmpty()) {
            return copy;
        }
        List<String> wanted = new ArrayList<>();
        for (String f : fields.split(",")) {
            wanted.add(f.trim());
        }
        Iterator<String> keys = all.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!wanted.contains(key)) {
                copy.remove(key);
            }
        }
        return copy;
    }

    private static JSONObject defaultProfile() {
        try {
            return new JSONObject()
                    .put("id", "1000000000000001")
                    .put("name", "Stand-in Facebook User")
                    .put("last_name", "User")
                    .put("link", "https://example.com/standin/facebook-user")
                    .put("email", "standin.facebook@example.com")
                    .put("picture", new JSONObject().put("data", new JSONObject()
                            .put("url", "https://example.com/standin/facebook-photo.jpg")))
                    .put("age_range", new JSONObject().put("min", 21));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Test control: the profile GET /me returns (a copy is kept). Remove "email" to try the
     * no-email path; null makes /me fail (the callback gets a null object).
     */
    public static void setStandInProfile(JSONObject newProfile) {
        try {
            profile = newProfile == null ? null : new JSONObject(newProfile.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test control: a copy of the current stand-in profile (null if none). */
    public static JSONObject getStandInProfile() {
        JSONObject p = profile;
        try {
            return p == null ? null : new JSONObject(p.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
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
