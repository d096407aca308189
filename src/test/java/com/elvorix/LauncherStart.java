/*
 * Runs the launch Activity once against the local GameServerStub, which announces a logic table of
 * version 2, and prints each change of its labels, the game Intent it starts and every request the
 * server received. Before the Activity is built, the Application's native library directory is
 * pointed at a temporary folder holding one armeabi-v7a library. The main looper is then driven
 * through Served.idleUntil, which calls the screen check between idles. It only prints and asserts
 * nothing.
 */
package com.elvorix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elvorix.common.JamLaunchActivity;
import com.elvorix.stub.GameServerStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: the launcher's Application and launch Activity under Robolectric,
 * against the stand-in server serving a version with a newer logic table (one plain file, one
 * zipped), printing what the screen shows and the game intent it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart extends Served {
    @Test
    public void start() throws Exception {
        File libs = Files.createTempDirectory("installed-libs").toFile();
        Served.write(libs, "libgame.so", Served.ARM_LIB);
        // Set before the Activity is built so the launcher reads this folder, whose libgame.so has
        // the same content that Served.update lists for lib/armeabi-v7a.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getPath();
        Served.update(root, server, "difficulty=hard\n", "difficulty=hard\n", "map data v2\n");

        ActivityController<JamLaunchActivity> controller = Robolectric.buildActivity(JamLaunchActivity.class).setup();
        JamLaunchActivity activity = controller.get();
        // A one-element array lets the lambda keep the last printed screen, so a line is printed
        // only when some label changes.
        String[] last = {""};
        Served.idleUntil(() -> {
            String screen = screen(activity);
            if (!screen.equals(last[0])) {
                System.out.println("screen: " + screen);
                last[0] = screen;
            }
            // Waiting ends once another Activity has been started or this one is finishing, as
            // after a fatal dialog. It gives up after 20000 ms. peek leaves the Intent queued for
            // getNextStartedActivity below.
            return shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing();
        }, 20000);
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("screen: " + screen(activity));
        System.out.println("game intent: " + (game == null ? "none" : game.getAction() + " package " + game.getPackage()));
        for (GameServerStub.Request r : server.requests()) {
            System.out.println("server got: " + r);
        }
    }

    private static String screen(JamLaunchActivity activity) {
        StringBuilder text = new StringBuilder();
        // Labels are found by view tag, and a missing view prints "-" instead of failing.
        for (String tag : new String[]{"old_version_code", "new_version_code", "lbl_main_tips", "lbl_percent_tip", "lbl_speed", "lbl_little_tips"}) {
            TextView view = activity.getWindow().getDecorView().findViewWithTag(tag);
            text.append(tag).append('=').append(view == null ? "-" : view.getText()).append(" | ");
        }
        return text.toString();
    }
}
