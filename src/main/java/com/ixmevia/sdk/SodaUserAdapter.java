/*
 * SodaUser forwards every game request to one adapter, and customCall uses isSupportMethod as its
 * gate, so while it returns the default false, no custom method is called.
 */
package com.ixmevia.sdk;

// Base class of a user plugin: by default it supports nothing and does nothing.
public abstract class SodaUserAdapter {
    public String[] getPermissionArray() {
        return null;
    }

    public boolean isSupportMethod(String method) {
        return false;
    }

    public void login() {}

    public void logout() {}

    public void exit() {}

    public void queryAntiAddiction(String extInfo) {}

    public void canLoginGame(String data) {}

    public void submitExtraData(UserExtraData data) {}
}
