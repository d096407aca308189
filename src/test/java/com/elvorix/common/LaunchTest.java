/*
 * Drives the launch Activity end to end against the shared server. Each test writes version
 * replies and logic tables under root, builds JamLaunchActivity, and waits for either the game
 * Intent or an AlertDialog. Before each test, install empties root, points nativeLibraryDir at a
 * fresh folder holding the ARM library, traps System.exit and records how many requests the server
 * already holds, so served counts only this test's requests. Dialog buttons go through press,
 * which turns a trapped exit into its message, so each error path's wording and exit status can be
 * checked.
 */
package com.elvorix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.elvorix.AppContext;
import com.elvorix.Served;
import com.elvorix.stub.GameServerStub;
import com.elvorix.util.AppUtil;
import com.elvorix.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Served {
    private static final String CFG = "difficulty=hard\n";
    private static final String MAP = "map data v2\n";
    private JamLaunchActivity activity;
    /**
     * Request count at the start of the test, because the server keeps its requests across all
     * tests of the class.
     */
    private int before;


    @Before
    public void install() throws Exception {
        // Removes what the previous test served, so a path this test does not write gets no reply.
        FileUtil.deleteRecursively(root);
        File libs = Files.createTempDirectory("libs").toFile();
        Served.write(libs, "libgame.so", Served.ARM_LIB);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
        Served.trapExit();
        before = server.requests().size();
    }

    @After
    public void release() {
        Served.releaseExit();
    }

    private Intent launch() throws Exception {
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        return awaitGame();
    }

    private Intent awaitGame() throws Exception {
        // Also stops on a dialog, so an error cannot hold the wait for the full 8000 ms;
        // getNextStartedActivity then returns null and assertGame fails with "no game intent".
        Served.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 8000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog awaitDialog() throws Exception {
        Served.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Reset so that the next awaitDialog waits for a new dialog instead of finding this one
        // again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static String press(AlertDialog dialog, int button) {
        try {
            // A handler that calls System.exit raises the trapped SecurityException, whose message
            // (such as "exit 0") is returned; null means the app kept running.
            dialog.getButton(button).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return null;
        } catch (SecurityException exit) {
            return exit.getMessage();
        }
    }

    private void assertGame(Intent game) {
        assertNotNull("no game intent", game);
        // The game is started by action and package, not by class name.
        assertEquals("com.android.main.10001", game.getAction());
        assertEquals("com.elvorix", game.getPackage());
        assertTrue(activity.isFinishing());
    }

    private String label(String tag) {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    /** Requests under the prefix since this test began. */
    private int served(String prefix) {
        // Skips the requests counted before the test; for example, with 5 earlier requests and 3
        // new ones under /res/, it returns 3.
        return (int) server.requests().stream().skip(before).filter(r -> r.path.startsWith(prefix)).count();
    }

    private void serveUpdate(String cfgServed) throws Exception {
        Served.update(root, server, cfgServed, CFG, MAP);
    }

    @Test
    public void nothingToUpdateStartsTheGame() throws Exception {
        // Logic 1 with app 1 matches the bundled state, so the game starts and nothing is fetched
        // from /res/.
        Served.version(root, server, "version", 1, 1);
        assertGame(launch());
        java.util.List<GameServerStub.Request> queries = server.requests("/version/");
        GameServerStub.Request query = queries.get(queries.size() - 1);
        assertEquals("/version/com.elvorix", query.path);
        // v carries the local logic version, and x must be digits.
        assertTrue(query.query, query.query.matches("v=1&deviceId=[^&]*&game=elvorix&x=\\d+"));
        assertEquals("armeabi-v7a", FileUtil.getArchName());
        assertEquals(Served.ARM_LIB, new String(Files.readAllBytes(new File(FileUtil.getNativeLibDir(), "libgame.so").toPath())));
        // With nothing served from /res/, this difficulty=normal file comes from the app's bundled
        // data.
        assertEquals("difficulty=normal\n", new String(Files.readAllBytes(new File(FileUtil.getResourceDir(), "game.cfg").toPath())));
        // Both labels read 1.1.1 when nothing is applied; after the logic 2 update,
        // new_version_code reads 1.1.2.
        assertEquals("1.1.1", label("old_version_code"));
        assertEquals("1.1.1", label("new_version_code"));
        assertEquals(0, served("/res/"));
    }

    @Test
    public void updateDownloadsChangedFilesThenSecondLaunchFindsNothing() throws Exception {
        serveUpdate(CFG);
        assertGame(launch());
        assertEquals(CFG, new String(Files.readAllBytes(new File(FileUtil.getResourceDir(), "game.cfg").toPath())));
        assertEquals(MAP, new String(Files.readAllBytes(new File(FileUtil.getResourceDir(), "map.dat").toPath())));
        assertTrue(new String(Files.readAllBytes(new File(FileUtil.getLogicDir(), "logic.lvl").toPath())).contains("\"version\":2"));
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals("100%", label("lbl_percent_tip"));
        assertTrue(label("lbl_speed"), label("lbl_speed").endsWith(" KB/s"));
        assertEquals("1.1.2", label("new_version_code"));
        int downloads = served("/res/");
        // Three downloads: the 2.lvl table, game.cfg and the zipped map.dat. The library node is
        // not fetched, since the installed copy already matches its hash.
        assertEquals(3, downloads);
        assertGame(launch());
        // The second launch finds every local file matching the table and asks /res/ for nothing
        // more.
        assertEquals(downloads, served("/res/"));
    }

    @Test
    public void localFileFailingItsHashIsDownloadedAgain() throws Exception {
        serveUpdate(CFG);
        // The version reply is then replaced by logic 1, so the update files are served but never
        // requested; logic 1's table and its game.cfg are served instead.
        Served.version(root, server, "version", 1, 1);
        Served.write(root, "res/logic/1.lvl", new String(Files.readAllBytes(new File("src/main/assets/logic.lvl").toPath())));
        Served.write(root, "res/logic/1/data/game.cfg", "difficulty=normal\n");
        assertGame(launch());
        File cfg = new File(FileUtil.getResourceDir(), "game.cfg");
        // The tampered file fails its listed hash on the next launch, which fetches exactly one
        // fresh copy and restores the normal content.
        Files.write(cfg.toPath(), "tampered".getBytes());
        assertGame(launch());
        assertEquals("difficulty=normal\n", new String(Files.readAllBytes(cfg.toPath())));
        assertEquals(1, served("/res/logic/1/data/game.cfg"));
    }

    @Test
    public void librariesOfAnotherArchWhoseNameContainsThisOneAreSkipped() throws Exception {
        String lib = "armeabi game library\n";
        // The installed library holds the armeabi text, and the stamp 1.extracted records armeabi
        // as the extracted arch.
        Served.write(new File(RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir), "libgame.so", lib);
        Served.write(FileUtil.getStampDir(), "1.extracted", "armeabi");
        Served.write(root, "res/logic/2/lib/armeabi-v7a/libgame.so", Served.ARM_LIB);
        // The table lists one library under lib/armeabi and one under lib/armeabi-v7a, and the
        // first name is contained in the device arch name. The test expects the installed file to
        // stay unchanged and nothing under /res/logic/2/ to be fetched.
        org.json.JSONArray nodes = new org.json.JSONArray()
                .put(new JSONObject().put("type", 1).put("path", "lib/armeabi/libgame.so").put("hash", Served.md5(lib.getBytes())).put("size", lib.length()).put("version", 2))
                .put(new JSONObject().put("type", 1).put("path", "lib/armeabi-v7a/libgame.so").put("hash", Served.md5(Served.ARM_LIB.getBytes())).put("size", Served.ARM_LIB.length()).put("version", 2));
        Served.write(root, "res/logic/2.lvl", new JSONObject().put("version", 2).put("nodes", nodes).toString());
        Served.version(root, server, "version", 2, 1);
        assertGame(launch());
        assertEquals(lib, new String(Files.readAllBytes(new File(FileUtil.getNativeLibDir(), "libgame.so").toPath())));
        assertEquals(0, served("/res/logic/2/"));
    }

    @Test
    public void updatesSwitchedOffStartTheGameWithoutQuery() throws Exception {
        // With this static flag off, the launch must send no version query at all.
        AppUtil.updateEnabled = false;
        assertGame(launch());
        assertEquals(0, served("/version/"));
    }

    @Test
    public void versionQueryTriesThreeTimesThenTheMirror() throws Exception {
        // Only the mirror path has a reply, so the three queries under /version/ go unanswered
        // before one mirror query succeeds.
        Served.version(root, server, "mirror", 1, 1);
        assertGame(launch());
        assertEquals(3, served("/version/"));
        assertEquals(1, served("/mirror/"));
    }

    @Test
    public void versionTimeoutDialogRetriesOrQuits() throws Exception {
        // No version reply is written anywhere, so both the main path and the mirror stay
        // unanswered until the timeout dialog appears.
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        AlertDialog dialog = awaitDialog();
        assertEquals(3, served("/version/"));
        assertEquals(3, served("/mirror/"));
        assertEquals("The version server did not answer for com.elvorix (version 1). Please check the network.", shadowOf(dialog).getMessage());
        // The positive button retries without exiting.
        assertNull(press(dialog, AlertDialog.BUTTON_POSITIVE));
        dialog = awaitDialog();
        // RETRY starts again at index 0, but versionUrl still holds the mirror: it gets six more.
        assertEquals(9, served("/mirror/"));
        // The negative button quits with status 0 and finishes the Activity.
        assertEquals("exit 0", press(dialog, AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }

    private void assertDialog(String message, int button, String exit) throws Exception {
        AlertDialog dialog = awaitDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(exit, press(dialog, button));
    }

    @Test
    public void fatalErrorsOnlyQuit() throws Exception {
        // A reply code other than 0 is fatal: the dialog's only action exits with 0.
        Served.write(root, "version/com.elvorix", "{\"code\":7}");
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        assertDialog("The server refused this game version.", AlertDialog.BUTTON_POSITIVE, "exit 0");
        assertTrue(activity.isFinishing());
        // An empty package config makes the settings unreadable on the next launch.
        AppContext.packageConfig = new JSONObject();
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        assertDialog("The game settings could not be read. Please reinstall the game.", AlertDialog.BUTTON_POSITIVE, "exit 0");
    }

    @Test
    public void unreadableVersionReplyCleansUpAndChecksAgain() throws Exception {
        // Code 0 without the other fields cannot be read. The proper reply is written only after
        // the Activity is built, so the check that follows the dialog receives it.
        Served.write(root, "version/com.elvorix", "{\"code\":0}");
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        Served.version(root, server, "version", 1, 1);
        File lib = new File(FileUtil.getNativeLibDir(), "libgame.so");
        // The cleanup after the dialog replaces this stale library, which ends with the ARM_LIB
        // content.
        Files.write(lib.toPath(), "stale".getBytes());
        assertDialog("The version server's reply could not be read.", AlertDialog.BUTTON_POSITIVE, null);
        assertGame(awaitGame());
        assertEquals(Served.ARM_LIB, new String(Files.readAllBytes(lib.toPath())));
    }

    @Test
    public void damagedDownloadRetriesTheDownload() throws Exception {
        // game.cfg is served with content that fails its listed hash; the correct file is written
        // before retry is pressed.
        serveUpdate("difficulty=wrong\n");
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        AlertDialog dialog = awaitDialog();
        assertEquals("A downloaded file is damaged.", shadowOf(dialog).getMessage());
        Served.write(root, "res/logic/2/data/game.cfg", CFG);
        assertNull(press(dialog, AlertDialog.BUTTON_POSITIVE));
        assertGame(awaitGame());
        assertEquals(CFG, new String(Files.readAllBytes(new File(FileUtil.getResourceDir(), "game.cfg").toPath())));
    }

    @Test
    public void corruptLocalLogicIsRepaired() throws Exception {
        Served.version(root, server, "version", 1, 1);
        // The stamp marks the extraction as done while logic.lvl is unreadable, which leads to the
        // repair dialog; afterwards logic.lvl holds the version 1 table.
        Served.write(FileUtil.getStampDir(), "1.extracted", "armeabi-v7a");
        File logic = Served.write(FileUtil.getLogicDir(), "logic.lvl", "not a table");
        activity = Robolectric.buildActivity(JamLaunchActivity.class).setup().get();
        assertDialog("The local file list is damaged and must be repaired.", AlertDialog.BUTTON_POSITIVE, null);
        assertGame(awaitGame());
        assertTrue(new String(Files.readAllBytes(logic.toPath())).contains("\"version\": 1"));
    }

    @Test
    public void deniedStoragePermissionShowsRetryAndGrantedGoesOn() throws Exception {
        Served.version(root, server, "version", 1, 1);
        assertGame(launch());
        // loader is private, so reflection reaches requestStoragePermission to drive the
        // permission result path directly.
        java.lang.reflect.Field field = JamLaunchActivity.class.getDeclaredField("loader");
        field.setAccessible(true);
        ((JamLauncher) field.get(activity)).requestStoragePermission();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Request code 100 with -1 for each permission (denied) brings up the retry dialog, while
        // 0 for each (granted) later makes the launcher send one more version query.
        activity.onRequestPermissionsResult(100, asked, new int[]{-1, -1});
        assertDialog("Storage permission is needed to start the game.", AlertDialog.BUTTON_NEGATIVE, "exit 0");
        int versions = served("/version/");
        activity.onRequestPermissionsResult(100, asked, new int[]{0, 0});
        Served.idleUntil(() -> served("/version/") > versions, 5000);
        assertEquals(versions + 1, served("/version/"));
    }
}
