/*
 * Shares one GameServerStub per test class. startServer reads the bdm URL from
 * src/main/assets/platform.json, starts the server on that URL's port with a fresh temporary root,
 * and stopServer ends it after the class. Tests place reply files under root with write, version
 * and update, where a file's path under root is the request path it answers. idleUntil drives
 * Robolectric's main looper while the app's background threads run. trapExit and releaseExit turn
 * System.exit into a SecurityException so an exit status can be asserted.
 */
package com.elvorix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvorix.stub.GameServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test support: the stand-in server on the port that platform.json names, its files, and waiting.
 * A test class extending it has the server from before Robolectric creates the Application (so
 * the app's first events are served) until the class ends.
 */
public class Served {
    /**
     * Directory the server answers from; tests may empty and refill it between tests, as
     * LaunchTest does.
     */
    protected static File root;
    protected static GameServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("served").toFile();
        server = start(root);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Content of the armeabi-v7a libgame.so; update lists its MD5 and length, so an installed copy
     * with this text matches its node.
     */
    public static final String ARM_LIB = "armeabi-v7a game library\n";

    /** Starts the stand-in server at the port of platform.json's bdm, serving root. */
    public static GameServerStub start(File root) throws Exception {
        // Only the port is taken from bdm, so the app's configured URL reaches this server.
        String bdm = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/platform.json").toPath()), StandardCharsets.UTF_8)).getString("bdm");
        return new GameServerStub(root, new java.net.URL(bdm).getPort()).start();
    }

    public static File write(File root, String path, String text) throws Exception {
        return write(root, path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(File root, String path, byte[] data) throws Exception {
        File file = new File(root, path);
        // Creates missing parent directories, so a nested path such as res/logic/2/data/game.cfg
        // is written in one call; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** The version reply for this package, with the given logic and app versions. */
    public static void version(File root, GameServerStub server, String path, int lvl, int app) throws Exception {
        // Written to path/com.elvorix; lvl and app go out as strings, and resUrl and resQueryUrl
        // point back at this same server.
        write(root, path + "/com.elvorix", new JSONObject().put("code", 0).put("lvlVersion", "" + lvl).put("resUrl", server.url() + "/res")
                .put("resQueryUrl", server.url() + "/q").put("appVersion", "" + app).toString());
    }

    /**
     * Serves version 2 of the logic: data/game.cfg plain (served as cfgServed, listed as cfg) and
     * data/map.dat zipped.
     */
    public static void update(File root, GameServerStub server, String cfgServed, String cfg, String map) throws Exception {
        // map.dat is served zipped: the archive holds one entry named map.dat and is written under
        // res/logic_zip, while game.cfg stays plain under res/logic.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("map.dat"));
            out.write(map.getBytes("UTF-8"));
        }
        write(root, "res/logic/2/data/game.cfg", cfgServed);
        write(root, "res/logic_zip/2/data/map.dat", zip.toByteArray());
        // Type 1 is the library node and type 2 the data nodes. hash and size describe the
        // unzipped content, while map.dat also carries zipPath and zipHash for the archive. A
        // cfgServed that differs from cfg makes the served game.cfg fail its listed hash.
        JSONArray nodes = new JSONArray()
                .put(new JSONObject().put("type", 1).put("path", "lib/armeabi-v7a/libgame.so").put("hash", md5(ARM_LIB.getBytes())).put("size", ARM_LIB.length()).put("version", 1))
                .put(new JSONObject().put("type", 2).put("path", "data/game.cfg").put("hash", md5(cfg.getBytes())).put("size", cfg.length()).put("version", 2))
                .put(new JSONObject().put("type", 2).put("path", "data/map.dat").put("hash", md5(map.getBytes())).put("size", map.length()).put("version", 2)
                        .put("zipPath", "map.dat").put("zipHash", md5(zip.toByteArray())));
        write(root, "res/logic/2.lvl", new JSONObject().put("version", 2).put("nodes", nodes).toString());
        // The reply announces logic 2 with app version 1, so a launcher holding logic 1 finds a
        // newer table.
        version(root, server, "version", 2, 1);
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte goes through %02x, giving 32 lowercase hex characters; for example,
        // byte -1 becomes ff.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before each idle, and the 20 ms sleep gives background threads
        // time to post work between idles. A final idle runs what the last pass posted before the
        // condition is read again for the result.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Stops System.exit: it throws instead, carrying the status. */
    @SuppressWarnings("removal")
    public static void trapExit() {
        // checkPermission allows everything, so installing the manager blocks nothing else; only
        // checkExit throws, with the message "exit N".
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void releaseExit() {
        // Must follow trapExit in every test, as the @After methods do, or later System.exit calls
        // stay trapped.
        System.setSecurityManager(null);
    }
}
