/*
 * Holds the launcher's process-wide static state, which initGlobal fills from the Application
 * before anything else reads it. It keeps the application and parses the two JSON assets into
 * platformConfig and packageConfig. The getters all go through the stored application, so calling
 * them before initGlobal fails on a null reference.
 */
package com.elvorix;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.elvorix.util.FileUtil;
import com.elvorix.util.Log2;
import com.elvorix.util.MetaDataReader;

import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Process-wide state of the launcher: the application, the parsed platform.json and
 * package.json assets, and the launch intent.
 */
public final class AppContext {
    public static JSONObject platformConfig;
    public static JSONObject packageConfig;
    public static int emulatorInfo = -1;
    public static Intent launchIntent;
    private static Application application;

    /** A missing or unreadable asset leaves its config null. */
    public static void initGlobal(Application app) {
        application = app;
        platformConfig = readConfig("platform.json");
        packageConfig = readConfig("package.json");
    }

    /**
     * Any failure, whether the asset is missing or its text is not a JSON object, is logged with
     * the asset name and becomes null instead of an exception.
     */
    private static JSONObject readConfig(String assetName) {
        try {
            StringWriter writer = new StringWriter();
            FileUtil.readAsset(application, assetName, writer);
            return new JSONObject(writer.toString());
        } catch (Exception e) {
            Log2.error("read " + assetName + " failed:" + e.toString());
            return null;
        }
    }

    public static String getPackageName() {
        return application.getPackageName();
    }

    public static int getVersionCode() {
        return MetaDataReader.getVersionCode(application);
    }

    /**
     * Reads the secure ANDROID_ID setting through the application's content resolver.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
