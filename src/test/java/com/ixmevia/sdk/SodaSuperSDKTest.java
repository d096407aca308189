/*
 * Robolectric tests that drive the game-side SDK layer (SodaSDK, SodaUser, SodaSuperSDK) against
 * SuperHelper and GMHelper, which record what they receive and answer only as each test sets them
 * up. startGame rebuilds the SodaSuperSDK singleton, clears the helper's account and paid flag,
 * starts a real activity and registers a listener that turns every callback into one string in
 * got. Each test then makes SDK calls and compares got, or the helper's recordings, with the
 * expected sequence. The helper singletons are never cleared between tests, so tests read their
 * lists from a saved offset, and servers marked full stay full.
 */
package com.ixmevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.elvorix.stub.GameServerStub;
import com.ixmevia.sdk.plugin.SodaUser;
import com.qipa.gmsupersdk.base.GMHelper;
import com.qipa.gmsupersdk.constant.FunctionType;
import com.supersdk.presenter.SuperHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SodaSuperSDKTest {
    /**
     * Callbacks in arrival order, each flattened by the listener in startGame, e.g. onResult(5,
     * "x") becomes "5 x" and onLogout becomes "logout".
     */
    private final List<String> got = new ArrayList<>();
    /**
     * One object for the whole JVM: its calls and gameInfors lists keep growing across tests.
     */
    private final SuperHelper helper = SuperHelper.geApi();
    private final SodaUser user = SodaUser.getInstance();
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        // a fresh SodaSuperSDK, as at a game start (the singleton outlives a test in this JVM)
        Field instance = SodaSuperSDK.class.getDeclaredField("instance");
        // getDeclaredField throws NoSuchFieldException if the static field is renamed, which fails
        // every test here.
        instance.setAccessible(true);
        instance.set(null, null);
        // A null user id also sets signedIn to false, so a sign-in left by an earlier test cannot
        // answer this test's logout or login.
        helper.setAccount(null, null, 0, null);
        // Payments fail by default; payAnswersAsTheSdkDoes turns this on itself.
        helper.setPaid(false);
        // setup() takes the activity through create, start and resume before the SDK sees it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SodaSDK.getInstance().init(activity);
        SodaSDK.getInstance().setSDKListener(new SodaSDKListener() {
            public void onResult(int code, String msg) { got.add(code + " " + msg); }
            public void onLoginResult(String result) { got.add("login " + result); }
            public void onLogout() { got.add("logout"); }
            public void onAntiResult(SodaAntiParams p) { got.add("anti " + p.getAge() + " " + p.getIsRealName()); }
            public void onCustomCallResult(String result) { got.add("custom " + result); }
            public void onCanLoginGame(String result) { got.add("canLogin " + result); }
        });
        user.init();
    }

    /**
     * Sets the account the next login returns, carrying auth and birthday for the anti-addiction
     * query, then signs in, which adds one "login ..." entry to got.
     */
    private void signIn(int auth, String birthday) {
        helper.setAccount("u1", "tok", auth, birthday);
        user.login();
    }

    /**
     * The connectivity manager then reports no active network for the rest of this test.
     */
    private void noNetwork() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * The non-ASCII letter in the role name checks that the chat request is UTF-8 URL-encoded;
     * server id 7 appears as serviceId in that request and in its signature.
     */
    private UserExtraData role(int type) {
        UserExtraData data = new UserExtraData();
        data.setDataType(type);
        data.setRoleID("r1");
        data.setRoleName("Élan Hero");
        data.setServerID(7);
        return data;
    }

    @Test
    public void initReadsConfigAndForwardsActivityCalls() {
        assertEquals("demo-product-code", SodaSDK.getInstance().getSDKParams().getString("QuickProductCode"));
        assertEquals("demo-product-key", SodaSDK.getInstance().getSDKParams().getString("QuickProductKey"));
        // Offset past the activity calls that earlier tests left in the shared list.
        int before = helper.calls().size();
        SodaSDK sdk = SodaSDK.getInstance();
        sdk.onCreate(null);
        sdk.onStart();
        sdk.onResume();
        sdk.onPause();
        sdk.onStop();
        sdk.onRestart();
        sdk.onDestroy();
        sdk.onNewIntent(new Intent());
        sdk.onActivityResult(1, 2, null);
        sdk.onConfigurationChanged(new Configuration());
        sdk.onSaveInstanceState(new Bundle());
        sdk.onRestoreInstanceState(new Bundle());
        sdk.onRequestPermissionResult(3, new String[0], new int[0]);
        // Each lifecycle call is expected to reach the helper method of the same name exactly
        // once, in the same order.
        assertEquals(Arrays.asList("activity_creat", "activity_start", "activity_resume", "activity_pause", "activity_stop",
            "activity_restart", "activity_destroy", "activity_newIntent", "activity_Result", "activity_configurationChanged",
            "activity_save_instance_state", "activity_restore_instance_state", "activity_RequestPermissionsResult"),
            helper.calls().subList(before, helper.calls().size()));
        // init is expected to hand the same activity to GMHelper.init.
        assertSame(activity, GMHelper.initActivity());
    }

    @Test
    public void loginGivesTheAccountElseAnError() {
        // The login result is expected to hold only the user id and token, though setAccount also
        // stores auth and birthday.
        signIn(1, "2000-1-1");
        helper.setAccount(null, null, 0, null);
        user.login();
        noNetwork();
        // The account is still null here, so reaching the helper would give "5 no account signed
        // in"; the expected network error shows the connectivity check runs first.
        user.login();
        assertEquals(Arrays.asList("login {\"super_user_id\":\"u1\",\"token\":\"tok\"}", "5 no account signed in",
            "0 The network now is unavailable"), got);
    }

    @Test
    public void logoutFromGameAndFromSdk() {
        // Trace: logout gives "logout"; the second logout finds no one signed in (code 9); login
        // signs in again with the same account; the SDK-side logout reaches the listener SodaUser
        // registered, so onLogout fires; the last one fails with code 9.
        signIn(1, "2000-1-1");
        user.logout();
        user.logout();
        user.login();
        helper.logoutFromSdk();
        helper.logoutFromSdk();
        assertEquals(Arrays.asList("logout", "9 not signed in", "logout", "9 not signed in"), withoutLogins());
    }

    /**
     * Matches "login " with its trailing space, so "logout" entries are kept.
     */
    private List<String> withoutLogins() {
        List<String> rest = new ArrayList<>();
        for (String s : got) {
            if (!s.startsWith("login ")) {
                rest.add(s);
            }
        }
        return rest;
    }

    @Test
    public void exitConfirmEndsTheGameCancelDoesNot() {
        user.exit();
        // cancelExit clears the pending exit, so confirmExit below needs the second exit call or
        // it would throw NullPointerException.
        helper.cancelExit();
        assertFalse(activity.isFinishing());
        user.exit();
        SecurityManager old = System.getSecurityManager();
        // Turns System.exit into a SecurityException the test can catch, so the JVM keeps running;
        // checkPermission allows everything else, including restoring the old manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            helper.confirmExit();
            // Reached only if confirm returned without calling System.exit.
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The exit threw, so no code after it ran; a finishing activity therefore shows finish()
        // is called before System.exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void antiAddictionCountsAgeFromBirthday() {
        Calendar day = Calendar.getInstance();
        // Month and day without zero padding, e.g. month 3 day 5 gives "3-5"; MONTH counts from
        // zero, hence +1.
        String today = (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
        // Read before the shift below: on the first of January, yesterday falls in the previous
        // year, which is why YEAR is read again after add.
        int year = day.get(Calendar.YEAR) - 18;
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Born yesterday, 18 years back, so the 18th birthday has passed; with auth 1 the expected
        // answer is age 18, real-name 1.
        signIn(1, (day.get(Calendar.YEAR) - 18) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH));
        user.queryAntiAddiction("");
        // Born today, 18 years back, with auth 0; the expected answer is age 1 and real-name 0.
        signIn(0, year + "-" + today);
        user.queryAntiAddiction("");
        assertEquals(Arrays.asList("anti 18 1", "anti 1 0"), withoutLogins());
    }

    @Test
    public void canLoginGameTellsWhetherServerIsFull() {
        // s9 stays full for every later test in this JVM, since the helper never clears it.
        helper.markServerFull("s9");
        user.canLoginGame("{\"serverId\":\"s1\",\"serverName\":\"One\"}");
        user.canLoginGame("{\"serverId\":\"s9\",\"serverName\":\"Nine\"}");
        // Input that is not JSON is expected to give no callback at all, so got holds only two
        // entries.
        user.canLoginGame("not json");
        assertEquals(Arrays.asList("canLogin {\"code\":\"0\",\"tips\":\"\"}",
            "canLogin {\"code\":\"1\",\"tips\":\"SuperSDK pass: too many players in game server!\"}"), got);
    }

    @Test
    public void submitExtraDataSendsKnownTypesOnly() {
        int before = helper.gameInfors().size();
        // Four types are sent but only three GameInfor records are expected, so one type is
        // expected to send nothing; the order of the rest is kept.
        for (int type : new int[] {2, 0, 1, 3}) {
            user.submitExtraData(role(type));
        }
        List<String> sent = new ArrayList<>();
        for (int i = before; i < helper.gameInfors().size(); i++) {
            sent.add(helper.gameInfors().get(i).getRole_type() + " " + helper.gameInfors().get(i).getRole_id());
        }
        assertEquals(Arrays.asList("createrole r1", "enterserver r1", "levelup r1"), sent);
    }

    @Test
    public void chatGoesToTheChatServerOnlyAfterSignIn() throws Exception {
        // Free port, serving files under "target"; every request is recorded.
        GameServerStub server = new GameServerStub(new File("target"), 0).start();
        // The JDK's http.proxyHost/http.proxyPort route plain-HTTP connections through the local
        // server, which then records the chat host from the Host header.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        try {
            // Gives the chat request its role id, name and server id.
            user.submitExtraData(role(0));
            // Sent before sign-in: the single request asserted below shows this one is expected to
            // send nothing.
            user.customCall("customCall7", "{\"content\":\"Hi, all!\"}");
            signIn(1, "2000-1-1");
            assertEquals("{}", user.customCall("customCall7", "{\"content\":\"Hi, all!\"}"));
            // The push is sent in the background, so this polls for up to 50 × 100 ms = 5 s.
            for (int i = 0; i < 50 && server.requests("/pushChat").isEmpty(); i++) {
                Thread.sleep(100);
            }
            List<GameServerStub.Request> sent = server.requests("/pushChat");
            assertEquals(1, sent.size());
            assertEquals("chatmsg.example", sent.get(0).host);
            Map<String, String> q = new HashMap<>();
            // The raw query is split, so values are compared still URL-encoded.
            for (String pair : sent.get(0).query.split("&")) {
                q.put(pair.split("=")[0], pair.split("=")[1]);
            }
            // The whole encoded string is expected in lower case, letters and hex escapes alike:
            // "Hi, all!" encodes to "Hi%2C+All%21" and is lowercased to "hi%2c+all%21".
            assertEquals("u1 r1 " + URLEncoder.encode("Élan Hero", "utf-8").toLowerCase() + " 2001 7 hi%2c+all%21",
                q.get("userId") + " " + q.get("roleId") + " " + q.get("roleName") + " " + q.get("gameId") + " "
                + q.get("serviceId") + " " + q.get("chatContents"));
            // The signature is expected as MD5 of userId, roleId, encoded roleName, gameId,
            // serviceId, encoded contents, random and the key, joined with no separator, over the
            // encoded forms as sent.
            String text = "u1r1" + q.get("roleName") + "20017" + q.get("chatContents") + q.get("random") + "demo-chat-key";
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // signum 1 keeps the digest positive; %032x gives 32 lower-case hex digits with
            // leading zeros kept.
            assertEquals(String.format("%032x", new BigInteger(1, md5)), q.get("sign"));
        } finally {
            // Cleared so later HTTP in this JVM does not go to a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void storesOpenAndTopupIsTold() {
        int before = GMHelper.geApi().opened().size();
        user.customCall("customCall8", "{}");
        // Store opening is expected to run on the main looper, so it is drained before pressTopup,
        // which calls the listener of the last store opened (customCall8's).
        shadowOf(Looper.getMainLooper()).idle();
        GMHelper.geApi().pressTopup();
        user.customCall("customCall9", "{}");
        user.customCall("customCall10", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(FunctionType.GMStore, FunctionType.ResourcesStore, FunctionType.SuperDiscount),
            GMHelper.geApi().opened().subList(before, GMHelper.geApi().opened().size()));
        // Only the top-up from store 8 is expected to be reported; opening stores 9 and 10 gives
        // no callback.
        assertEquals(Arrays.asList("custom {\"customId\":\"8\",\"result\":\"\"}"), got);
    }

    @Test
    public void payAnswersAsTheSdkDoes() {
        PayParams order = new PayParams();
        order.setOrderID("o1");
        // Unpaid: code 11 with the helper's text. Paid: code 10 with a fixed text, not the order
        // id the helper passes. No network: code 0.
        SodaSuperSDK.getInstance().pay(activity, order);
        helper.setPaid(true);
        SodaSuperSDK.getInstance().pay(activity, order);
        noNetwork();
        SodaSuperSDK.getInstance().pay(activity, order);
        assertEquals(Arrays.asList("11 order o1 not paid", "10 pay success", "0 The network now is unavailable"), got);
    }

    @Test
    public void customCallRunsListedMethodsOnly() {
        // Returns "{}" with no callback, since the main looper is never drained here.
        assertEquals("{}", user.customCall("customCall9", "{}"));
        assertFalse(user.isSupportMethod("canLoginGame"));
        // canLoginGame works as its own method but is not callable through customCall; both it and
        // an unknown name give null.
        assertNull(user.customCall("canLoginGame", "{\"serverId\":\"s1\",\"serverName\":\"One\"}"));
        assertNull(user.customCall("noSuchCall", "{}"));
        assertTrue(got.isEmpty());
    }
}
