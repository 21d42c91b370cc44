/*
 * Turns a string map into JSON object text, e.g. a=1 gives {"a":"1"}.
 */
package com.drasano.swsdkapi;

import org.json.JSONObject;

import java.util.HashMap;

public class GeneralUtil {

    /**
     * The map as a JSON object string.
     */
    public static String mapToString(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }
}
