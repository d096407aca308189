/*
 * Logs under the tag SodaSDK, builds flat JSON strings and reads plugin settings from the config
 * that SodaSDK.init loaded.
 */
package com.ixmevia.sdk.utils;

import android.util.Log;

import com.ixmevia.sdk.SodaSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    private static final String TAG = "SodaSDK";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    // Key/value pairs (key1, value1, key2, value2, ...) as a JSON object string.
    public static String wrapToJson(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Walks the arguments in pairs; an odd last argument has no value and is skipped. So
            // wrapToJson("a", "1", "b") gives {"a":"1"}, and a repeated key keeps its last value.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    // config[section][key] of the SDK's config asset, null when absent.
    public static String queryPluginConfig(String section, String key) {
        String sectionJson = SodaSDK.getInstance().getSDKParams().getString(section);
        if (sectionJson == null) {
            return null;
        }
        try {
            // The section is itself a JSON object, handed back as text by SDKParams, so it is
            // parsed again; a section that is not an object gives null.
            JSONObject json = new JSONObject(sectionJson);
            return json.has(key) ? json.getString(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
