/*
 * Wraps a JSONObject and caches an integer id read from a given key, or from "id" by default. A
 * missing or non-numeric id becomes 0 and is logged. The element getters return "" or 0 when the
 * key is absent or cannot be converted. For example, a value of "12" reads as 12 through
 * getJsonElementInt, while "abc" logs an error and gives 0.
 */
package com.pelnenex.percentiles.library;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDBModel {
    Integer id;
    JSONObject jsonData;

    public JSONDBModel(JSONObject jsonData,String idKey) {
        try {
            this.id = jsonData.getInt(idKey);
        } catch (JSONException e) {
            this.id = 0;
            Log.e("jsonModelException", Log.getStackTraceString(e));
        }
        this.jsonData = jsonData;
    }

    public JSONDBModel(JSONObject jsonData) {
        try {
            this.id = jsonData.getInt("id");
        } catch (JSONException e) {
            this.id = 0;
            Log.e("jsonModelException", Log.getStackTraceString(e));
        }
        this.jsonData = jsonData;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public String getJsonElement(String key) {
        if (jsonData.has(key)) {
            try {
                return jsonData.getString(key);
            } catch (JSONException e) {
                Log.e("jsonModelException", Log.getStackTraceString(e));
            }
        }
        return "";
    }

    public Integer getJsonElementInt(String key) {
        if (jsonData.has(key)) {
            try {
                return jsonData.getInt(key);
            } catch (JSONException e) {
                Log.e("jsonModelException", Log.getStackTraceString(e));
            }
        }
        return 0;
    }

    /**
     * The id is never null, since both constructors set it, so unboxing here cannot fail.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
