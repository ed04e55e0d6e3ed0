package com.dalralio.framework.unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to the Unity object KS.DALRALIO_UNITY_OBJECT: the name is the method Unity runs, the
 * body the JSON of the values put.
 */
public class UnityMessage {
    private final String name;
    private final JSONObject body = new JSONObject();

    /**
     * The name is sent as given, with no check.
     */
    public UnityMessage(String name) {
        this.name = name;
    }

    /**
     * Returns this, so puts chain before send. JSONException is rethrown unchecked.
     */
    public UnityMessage put(String key, String value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * If the Unity player cannot be reached, the message is logged and dropped.
     */
    public void send() {
        UnityReflection.UnitySendMessage(KS.DALRALIO_UNITY_OBJECT, name, body.toString());
    }
}
