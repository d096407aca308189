/*
 * Walks one game session through the SDK on a plain Activity and prints every listener callback
 * along with what the helper classes recorded. The session runs init, listener setup, user init
 * and lifecycle calls, then login with a preset account, an anti-addiction query and a server
 * check. Role submission, a custom call sent through a local proxy, a store call, a payment,
 * logout and exit follow. The listener is set before any user call so every result reaches it. The
 * test only prints and asserts nothing.
 */
package com.ixmevia.sdk;

import android.app.Activity;

import com.elvorix.stub.GameServerStub;
import com.ixmevia.sdk.plugin.SodaUser;
import com.qipa.gmsupersdk.base.GMHelper;
import com.supersdk.presenter.SuperHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The game's part of the SDK, once, against the stand-ins; prints what the game receives.
// Run: mvn -B -ntp test -Dtest=SodaGameExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class SodaGameExample {
    private static void show(String what) {
        System.out.println("game got: " + what);
    }

    @Test
    public void playOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SodaSDK sdk = SodaSDK.getInstance();
        sdk.init(activity);
        sdk.setSDKListener(new SodaSDKListener() {
            public void onResult(int code, String msg) { show("onResult " + code + " " + msg); }
            public void onLoginResult(String result) { show("onLoginResult " + result); }
            public void onLogout() { show("onLogout"); }
            public void onAntiResult(SodaAntiParams p) { show("onAntiResult age=" + p.getAge() + " isRealName=" + p.getIsRealName()); }
            public void onCustomCallResult(String result) { show("onCustomCallResult " + result); }
            public void onCanLoginGame(String result) { show("onCanLoginGame " + result); }
        });
        SodaUser user = SodaUser.getInstance();
        user.init();
        sdk.onCreate(null);
        sdk.onResume();
        System.out.println("outside SDK saw: " + SuperHelper.geApi().calls());

        // The account is set before login, so login has an account to hand to the listener.
        SuperHelper.geApi().setAccount("10086", "token-abc", 1, "1990-5-20");
        user.login();
        user.queryAntiAddiction("");
        user.canLoginGame("{\"serverId\":\"7\",\"serverName\":\"Dawn\"}");

        UserExtraData role = new UserExtraData();
        role.setDataType(2);
        role.setRoleID("r-42");
        role.setRoleName("Brave Ann");
        role.setServerID(7);
        role.setServerName("Dawn");
        role.setRoleLevel("1");
        user.submitExtraData(role);

        // Port 0 takes any free port; the proxy properties send the custom call's HTTP traffic to
        // this server, and the loop waits up to 50 times 100 ms for a request.
        GameServerStub chat = new GameServerStub(new File("target"), 0).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + chat.getPort());
        try {
            user.customCall("customCall7", "{\"content\":\"Hello, Dawn!\"}");
            for (int i = 0; i < 50 && chat.requests().isEmpty(); i++) {
                Thread.sleep(100);
            }
            System.out.println("chat server got: " + chat.requests());
        } finally {
            // Cleared in finally so that later HTTP use in the same JVM is not proxied.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            chat.stop();
        }

        user.customCall("customCall8", "{}");
        System.out.println("stores opened: " + GMHelper.geApi().opened());
        // Presses top-up in the store that customCall8 opened.
        GMHelper.geApi().pressTopup();

        PayParams order = new PayParams();
        order.setOrderID("order-1");
        order.setProductId("gem60");
        order.setProductName("60 gems");
        order.setPrice(6);
        order.setBuyNum(1);
        SodaSuperSDK.getInstance().pay(activity, order);

        user.logout();
        user.exit();
        // Exit is cancelled, so the printed finishing flag shows whether the Activity stays open.
        SuperHelper.geApi().cancelExit();
        System.out.println("after exit cancel, finishing: " + activity.isFinishing());
    }
}
