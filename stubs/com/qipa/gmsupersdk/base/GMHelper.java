/*
 * Plain stand-in for the outside GM store SDK (not its code): it keeps the activity it was
 * initialised with, records each store opened, and lets its caller press top-up in the last one
 * opened (pressTopup), which calls that store's listener.
 */
package com.qipa.gmsupersdk.base;

import android.app.Activity;

import com.qipa.gmsupersdk.constant.FunctionType;

import java.util.ArrayList;
import java.util.List;

public class GMHelper {
    private static GMHelper instance;
    private static Activity initActivity;

    private final List<FunctionType> opened = new ArrayList<>();
    private IGmTopupListen lastListen;

    public static void init(Activity activity) {
        initActivity = activity;
    }

    // The activity init was last called with, null before.
    public static Activity initActivity() {
        return initActivity;
    }

    public static GMHelper geApi() {
        if (instance == null) {
            instance = new GMHelper();
        }
        return instance;
    }

    public void openGMStore(FunctionType type, Activity activity, IGmTopupListen listen) {
        opened.add(type);
        lastListen = listen;
    }

    // The stores opened, in order.
    public List<FunctionType> opened() {
        return opened;
    }

    // Stand-in control: the player presses top-up in the last store opened.
    public void pressTopup() {
        lastListen.onTopupClick();
    }
}
