/*
 * Plain stand-in for the outside SuperSDK's entry point (not its code). It records the activity
 * calls it gets and answers only from what its caller set: sign-in succeeds only for the account
 * set with setAccount (else it refuses), a payment fails unless setPaid(true) was called, exit
 * waits for confirmExit/cancelExit, a server is full only when markServerFull named it, and
 * logoutFromSdk plays the SDK's own logout on the registered listener.
 */
package com.supersdk.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.supersdk.common.bean.GameInfor;
import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.CanEnterListen;
import com.supersdk.common.listen.GameInforListen;
import com.supersdk.common.listen.LoginListen;
import com.supersdk.common.listen.LogoutGameListen;
import com.supersdk.common.listen.LogoutListen;
import com.supersdk.common.listen.PayListen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperHelper {
    private static SuperHelper instance;

    private final List<String> calls = new ArrayList<>();
    private final List<GameInfor> gameInfors = new ArrayList<>();
    private final Set<String> fullServers = new HashSet<>();
    private LogoutListen logoutListen;
    private LogoutGameListen pendingExit;
    private String account;
    private boolean signedIn;
    private boolean paid;

    public static SuperHelper geApi() {
        if (instance == null) {
            instance = new SuperHelper();
        }
        return instance;
    }

    // Stand-in control: the account the next sign-in returns (superUserId null: none, sign-in refused); no one is signed in until login.
    public void setAccount(String superUserId, String token, int auth, String birthday) {
        signedIn = false;
        account = null;
        if (superUserId == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("super_user_id", superUserId);
            json.put("token", token);
            json.put("auth", auth);
            json.put("birthday", birthday);
            account = json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Stand-in control: the SDK's own logout (e.g. from its floating menu), told to the registered listener.
    public void logoutFromSdk() {
        logout(logoutListen);
    }

    // Stand-in control: the player presses confirm / cancel in the pending exit dialog.
    public void confirmExit() {
        LogoutGameListen listen = pendingExit;
        pendingExit = null;
        listen.confirm();
    }

    public void cancelExit() {
        LogoutGameListen listen = pendingExit;
        pendingExit = null;
        listen.cancel();
    }

    // Stand-in control: whether payments now go through.
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    // Stand-in control: canEnter answers false for this server id.
    public void markServerFull(String serviceId) {
        fullServers.add(serviceId);
    }

    // The activity calls received, by name, in order.
    public List<String> calls() {
        return calls;
    }

    // The role data received through setData, in order.
    public List<GameInfor> gameInfors() {
        return gameInfors;
    }

    public void activity_Result(int requestCode, int resultCode, Intent data) {
        calls.add("activity_Result");
    }

    public void activity_configurationChanged(Configuration newConfig) {
        calls.add("activity_configurationChanged");
    }

    public void activity_creat(Activity activity, Bundle savedInstanceState) {
        calls.add("activity_creat");
    }

    public void activity_destroy() {
        calls.add("activity_destroy");
    }

    public void activity_newIntent(Intent intent) {
        calls.add("activity_newIntent");
    }

    public void activity_pause() {
        calls.add("activity_pause");
    }

    public void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("activity_RequestPermissionsResult");
    }

    public void activity_restart() {
        calls.add("activity_restart");
    }

    public void activity_restore_instance_state(Bundle savedInstanceState) {
        calls.add("activity_restore_instance_state");
    }

    public void activity_resume() {
        calls.add("activity_resume");
    }

    public void activity_save_instance_state(Bundle outState) {
        calls.add("activity_save_instance_state");
    }

    public void activity_start() {
        calls.add("activity_start");
    }

    public void activity_stop() {
        calls.add("activity_stop");
    }

    public void register_logoutListen(LogoutListen listen) {
        logoutListen = listen;
    }

    public void login(LoginListen listen) {
        if (account == null) {
            listen.login_defeat("no account signed in");
            return;
        }
        signedIn = true;
        listen.login_success(account);
    }

    public void logout(LogoutListen listen) {
        if (!signedIn) {
            listen.logout_defeat("not signed in");
            return;
        }
        signedIn = false;
        listen.logout_success("logged out");
    }

    public void EndGame(LogoutGameListen listen) {
        pendingExit = listen;
    }

    public void pay(SupersdkPay pay, PayListen listen) {
        if (paid) {
            listen.pay_success(pay.getGame_order_sn());
        } else {
            listen.pay_defeat("order " + pay.getGame_order_sn() + " not paid");
        }
    }

    public void setData(GameInfor info, GameInforListen listen) {
        gameInfors.add(info);
        listen.game_info_success(info.getRole_type());
    }

    public void canEnter(GameInfor info, CanEnterListen listen) {
        listen.canEnterListen(!fullServers.contains(info.getService_id()));
    }
}
