/*
 * SodaSDK keeps one adapter, set through setActivityCallback, and calls the matching method
 * whenever the game forwards an activity event, so a plugin overrides only the events it needs.
 * Nothing here checks the order: calls arrive in whatever order the game forwards them.
 */
package com.ixmevia.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

// The game's activity calls, handed on to a plugin; every method does nothing by default.
public class ActivityCallbackAdapter {
    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onRestart() {}

    public void onDestroy() {}

    public void onNewIntent(Intent intent) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}
}
