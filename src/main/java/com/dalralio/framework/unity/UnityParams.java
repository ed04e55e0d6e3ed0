package com.dalralio.framework.unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON payload of a call from Unity; a missing key reads as "", 0 or false.
 */
class UnityParams {
    private final JSONObject json;

    private UnityParams(JSONObject json) {
        this.json = json;
    }

    /**
     * Null, malformed or non-object JSON all give an empty object, so every getter returns its
     * default instead of throwing.
     */
    static UnityParams parse(String dataJson) {
        try {
            return new UnityParams(new JSONObject(dataJson == null ? "{}" : dataJson));
        } catch (JSONException e) {
            return new UnityParams(new JSONObject());
        }
    }

    String getString(String key) {
        return json.optString(key);
    }

    /**
     * A value that is not a number reads as 0.
     */
    int getInt(String key) {
        return json.optInt(key);
    }

    boolean getBoolean(String key) {
        return json.optBoolean(key);
    }
}
