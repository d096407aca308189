/*
 * A lazy singleton that owns the user plugin built in init and forwards each game request to it
 * unchanged. SodaSDK.init must run first, because the plugin is built with SodaSDK's context. init
 * must also run before any other method here, since they all dereference the plugin.
 */
package com.ixmevia.sdk.plugin;

import com.ixmevia.sdk.SodaSDK;
import com.ixmevia.sdk.SodaSuperUser;
import com.ixmevia.sdk.SodaUserAdapter;
import com.ixmevia.sdk.UserExtraData;

import java.lang.reflect.Method;

// The game's way in to the user plugin.
public class SodaUser {
    private static SodaUser instance;

    private SodaUserAdapter userPlugin;

    private SodaUser() {}

    public static SodaUser getInstance() {
        if (instance == null) {
            instance = new SodaUser();
        }
        return instance;
    }

    public void init() {
        userPlugin = new SodaSuperUser(SodaSDK.getInstance().getContext());
    }

    public String[] getPermissionArray() {
        return userPlugin.getPermissionArray();
    }

    public boolean isSupportMethod(String method) {
        return userPlugin.isSupportMethod(method);
    }

    public void login() {
        userPlugin.login();
    }

    public void logout() {
        userPlugin.logout();
    }

    public void exit() {
        userPlugin.exit();
    }

    public void queryAntiAddiction(String extInfo) {
        userPlugin.queryAntiAddiction(extInfo);
    }

    public void canLoginGame(String data) {
        userPlugin.canLoginGame(data);
    }

    public void submitExtraData(UserExtraData data) {
        userPlugin.submitExtraData(data);
    }

    // Calls the plugin's public method of that name taking one String, when the plugin supports it; its result, else null.
    public String customCall(String method, String data) {
        // The plugin's isSupportMethod is the gate, so a public method the plugin does not list is
        // never reached.
        if (!isSupportMethod(method)) {
            return null;
        }
        try {
            Method m = userPlugin.getClass().getMethod(method, String.class);
            // A void method yields null from invoke, so the result is null. A missing method, a
            // thrown exception or a non-String return ends in the catch and also gives null.
            return (String) m.invoke(userPlugin, data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
