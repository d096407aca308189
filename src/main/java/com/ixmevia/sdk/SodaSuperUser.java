/*
 * Adapts the SuperSDK bridge to the SodaUserAdapter interface by delegating each supported call to
 * the SodaSuperSDK singleton, unpacking JSON arguments first where needed. Constructing an
 * instance initializes the bridge with SodaSDK's parameters, so it must exist before any of its
 * calls are made.
 */
package com.ixmevia.sdk;

import android.app.Activity;

import com.ixmevia.sdk.utils.AppUtils;
import com.ixmevia.sdk.utils.Arrays;

import org.json.JSONObject;

//统一SDK(type:super)
public class SodaSuperUser extends SodaUserAdapter {
    private Activity context;
    /**
     * These are the names isSupportMethod reports as supported; customCall7 to customCall10 are
     * the custom calls defined below.
     */
    private String[] supportedMethods = new String[] {"login", "logout", "submitExtraData", "exit", 
        "queryAntiAddiction",
        "customCall7",
        "customCall8",
        "customCall9",
        "customCall10"
   };

    public SodaSuperUser(Activity activity) {
        context = activity;

        // Initialization happens at construction and uses SodaSDK's own activity; the activity
        // argument is only stored.
        SodaSuperSDK.getInstance().initSDK(SodaSDK.getInstance().getSDKParams());
    }

    @Override
    public String[] getPermissionArray() {
        // Returns null rather than an empty array.
        return null;
    }

    @Override
    public boolean isSupportMethod(String method) {
        return Arrays.contain(supportedMethods, method);
    }

    @Override
    public void login() {
        SodaSuperSDK.getInstance().login();
    }

    @Override
    public void logout() {
        SodaSuperSDK.getInstance().logout();
    }

    @Override
    public void exit() {
        SodaSuperSDK.getInstance().exit();
    }

    @Override
    public void queryAntiAddiction(String extInfo) {
        // Runs the adapter's own handling first, then the age and real-name computation based on
        // login data.
        super.queryAntiAddiction(extInfo);
        SodaSuperSDK.getInstance().queryAntiAddiction(extInfo);
    }

    @Override
    public void canLoginGame(String data) {
        // Requires the serverId and serverName keys. Malformed or incomplete JSON is only printed,
        // and in that case no onCanLoginGame answer is ever sent.
        try {
            AppUtils.logD("call Soda Super SDK canLoginGame :" + data);
            JSONObject json = new JSONObject(data);
            String gameServerId   = json.getString("serverId");
            String gameServerName = json.getString("serverName");
            SodaSuperSDK.getInstance().canEnterServer(gameServerId, gameServerName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void submitExtraData(UserExtraData data) {
        SodaSuperSDK.getInstance().submitExtraData(data);
    }

    /**
     * Forwards the content field as a chat message. Parse errors are printed, and the call still
     * returns an empty JSON object.
     */
    public String customCall7(String data) {
        try {
            AppUtils.logD("Soda Super SDK customCall7 :" + data);
            JSONObject json = new JSONObject(data);
            String content   = json.getString("content");
            SodaSuperSDK.getInstance().chatForward(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    public String customCall8(String data) {
        // This customId 8 payload is what comes back through onCustomCallResult when top-up is
        // tapped in the store.
        SodaSuperSDK.getInstance().openGMStore(AppUtils.wrapToJson("customId", "8", "result", ""));
        return "{}"; 
    }

    public String customCall9(String data) {
        SodaSuperSDK.getInstance().openResourcesStore();
        return "{}";
    }

    public String customCall10(String data) {
        SodaSuperSDK.getInstance().openSuperDiscount();
        return "{}";
    }
}
