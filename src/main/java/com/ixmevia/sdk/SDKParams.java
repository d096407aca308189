/*
 * Looks up a key of the parsed config. A nested object comes back as its JSON text, which
 * AppUtils.queryPluginConfig then parses again.
 */
package com.ixmevia.sdk;

import org.json.JSONObject;

// The top-level values of the SDK's config asset.
public class SDKParams {
    private final JSONObject json;

    public SDKParams(JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        return json.has(key) ? json.optString(key) : null;
    }
}
