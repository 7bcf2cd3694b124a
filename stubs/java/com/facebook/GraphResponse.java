// Stand-in for the Facebook SDK's com.facebook.GraphResponse (not available here): the JSON body of
// a stand-in Graph request, or an error message.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String errorMessage;

    public GraphResponse(JSONObject jsonObject, String errorMessage) {
        this.jsonObject = jsonObject;
        this.errorMessage = errorMessage;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{Response: " + (errorMessage != null ? "error: " + errorMessage
                : "graphObject: " + jsonObject) + "}";
    }
}
