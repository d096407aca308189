/*
 * The game implements this and registers it through SodaSDK.setSDKListener; each call comes from
 * the SodaSDK method of the same name.
 */
package com.ixmevia.sdk;

// What the game receives from the SDK.
public interface SodaSDKListener {
    void onResult(int code, String msg);

    void onLoginResult(String result);

    void onLogout();

    void onAntiResult(SodaAntiParams params);

    void onCustomCallResult(String result);

    void onCanLoginGame(String result);
}
