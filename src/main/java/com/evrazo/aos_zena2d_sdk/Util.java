/*
 * Puts a string into a JSON object, printing a JSONException instead of throwing it, so callers
 * need no try block.
 */
package com.evrazo.aos_zena2d_sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    public static void setValueStr(JSONObject jso, String key, String value) {
        try {
            jso.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
