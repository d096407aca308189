/*
 * Checks three pieces on their own under Robolectric. ECService's binder leads back to the same
 * service. JamService with action 1 starts JamLaunchActivity in a new task and stops itself.
 * ResourceHelper looks up strings, drawables, layouts and animations by name in a given package.
 */
package com.elvorix.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.*;
import android.widget.RelativeLayout;

import com.elvorix.Served;
import com.elvorix.resources.ResourceHelper;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends Served {
    @Test
    public void ecServiceBindsToItself() {
        ECService service = Robolectric.buildService(ECService.class).create().get();
        assertSame(service, ((ECBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void jamServiceRestartsTheLaunchActivityAndStops() {
        // action=1 is the same extra that the crash handler puts on its restart Intent in
        // ReportTest.
        JamService service = Robolectric.buildService(JamService.class, new Intent().putExtra("action", 1)).create().startCommand(0, 1).get();
        Intent launch = shadowOf(service).getNextStartedActivity();
        assertEquals(JamLaunchActivity.class.getName(), launch.getComponent().getClassName());
        // A Service has no task of its own, so the Activity must be started with NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void resourceHelperFindsResourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceHelper app = new ResourceHelper(context.getResources(), context.getClassLoader(), "com.elvorix");
        assertEquals("Retry", app.getString("RETRY"));
        // An unknown string key comes back as the key itself instead of failing.
        assertEquals("NO_SUCH_KEY", app.getString("NO_SUCH_KEY"));
        assertTrue(app.getDrawable("progress_bar") instanceof BitmapDrawable);
        assertTrue(app.inflateLayout(context, "activity_main") instanceof RelativeLayout);

        // With package android the same lookups reach framework resources; slide_in_left is
        // expected as a set of a translate animation followed by an alpha animation.
        ResourceHelper framework = new ResourceHelper(context.getResources(), context.getClassLoader(), "android");
        assertTrue(framework.loadAnimation(context, "fade_in") instanceof AlphaAnimation);
        AnimationSet set = (AnimationSet) framework.loadAnimation(context, "slide_in_left");
        assertEquals(2, set.getAnimations().size());
        assertTrue(set.getAnimations().get(0) instanceof TranslateAnimation);
        assertTrue(set.getAnimations().get(1) instanceof AlphaAnimation);
    }
}
