/*
 * A process-wide singleton that holds the game's activity, the config parsed from an asset, one
 * listener for results and one adapter for activity events. init must run first, because
 * getContext, getLocalization and SodaUser.init all depend on the context it stores. The result
 * methods pass each outcome to the listener and the lifecycle methods pass each event to the
 * adapter; a call is dropped when nothing is registered.
 */
package com.ixmevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

// The SDK framework: the game inits it with its activity, forwards the activity calls to it and gets the results through its listener.
public class SodaSDK {
    private static final String CONFIG_ASSET = "soda_sdk_config.json";

    /**
     * Created lazily by the first getInstance call, with no locking.
     */
    private static SodaSDK instance;

    /**
     * Null until init runs; getLocalization needs it to be set.
     */
    private Activity context;
    /**
     * Null until an init call reads and parses the asset; a failing init leaves the previous value
     * in place.
     */
    private SDKParams sdkParams;
    private ActivityCallbackAdapter activityCallback;
    private SodaSDKListener listener;
    private String sodaExtraData;

    private SodaSDK() {}

    public static SodaSDK getInstance() {
        if (instance == null) {
            instance = new SodaSDK();
        }
        return instance;
    }

    public void init(Activity activity) {
        // Stored before the asset is read, so the context is set even when the config fails to
        // load.
        context = activity;
        try {
            InputStream in = activity.getAssets().open(CONFIG_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the asset in 4096-byte chunks until read returns -1. All the bytes are then
            // decoded as UTF-8 at once, so a multi-byte character split across two chunks is still
            // decoded whole.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            sdkParams = new SDKParams(new JSONObject(out.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            // Failures are only printed; init returns normally, and the SDK runs on without a
            // config.
            e.printStackTrace();
        }
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    /**
     * Replaces any earlier listener; only one listener receives results.
     */
    public void setSDKListener(SodaSDKListener listener) {
        this.listener = listener;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        activityCallback = callback;
    }

    public String getSodaExtraData() {
        return sodaExtraData;
    }

    public void setSodaExtraData(String sodaExtraData) {
        this.sodaExtraData = sodaExtraData;
    }

    // The string resource of that name in the activity's package, else the name itself.
    public String getLocalization(String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists, so getLocalization("pay_title") with
        // no resource of that name returns "pay_title".
        return id == 0 ? key : context.getString(id);
    }

    public void onResult(int code, String msg) {
        // Results that arrive before setSDKListener are dropped, not queued; the same holds for
        // every result method below.
        if (listener != null) {
            listener.onResult(code, msg);
        }
    }

    public void onLoginResult(String result) {
        if (listener != null) {
            listener.onLoginResult(result);
        }
    }

    public void onLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    public void onAntiResult(SodaAntiParams params) {
        if (listener != null) {
            listener.onAntiResult(params);
        }
    }

    public void onCustomCallResult(String result) {
        if (listener != null) {
            listener.onCustomCallResult(result);
        }
    }

    public void onCanLoginGame(String result) {
        if (listener != null) {
            listener.onCanLoginGame(result);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle method reaches the adapter only if the game calls it from the matching
        // activity method; without an adapter the call does nothing.
        if (activityCallback != null) {
            activityCallback.onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        if (activityCallback != null) {
            activityCallback.onStart();
        }
    }

    public void onResume() {
        if (activityCallback != null) {
            activityCallback.onResume();
        }
    }

    public void onPause() {
        if (activityCallback != null) {
            activityCallback.onPause();
        }
    }

    public void onStop() {
        if (activityCallback != null) {
            activityCallback.onStop();
        }
    }

    public void onRestart() {
        if (activityCallback != null) {
            activityCallback.onRestart();
        }
    }

    public void onDestroy() {
        if (activityCallback != null) {
            activityCallback.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (activityCallback != null) {
            activityCallback.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallback != null) {
            activityCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (activityCallback != null) {
            activityCallback.onConfigurationChanged(newConfig);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (activityCallback != null) {
            activityCallback.onSaveInstanceState(outState);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (activityCallback != null) {
            activityCallback.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityCallback != null) {
            activityCallback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
