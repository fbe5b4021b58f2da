/*
 * Follows CrossingAnimManager and InhaleAnimActivity through one screenshot animation. startAnim
 * launches the activity; creating it must start an animation on its inhale view, mark the manager
 * running and register the activity's callback as the manager's listener. Once the activity is
 * visible and the main clock moves two seconds, it must finish, and after destruction the manager
 * is idle. The second test expects a running manager to ignore a new start and a second screen to
 * finish at once; tearDown calls finishAnim so running state does not carry over.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InhaleAnimActivityTest {
    @After
    public void tearDown() {
        CrossingAnimManager.getInstance().finishAnim();
    }

    @Test
    public void receivedScreenshotIsInhaled() {
        Application app = RuntimeEnvironment.getApplication();
        // Any bitmap will do; its size is never checked.
        Bitmap screenshot = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);

        CrossingAnimManager.getInstance().startAnim(app, screenshot);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InhaleAnimActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<InhaleAnimActivity> controller =
                Robolectric.buildActivity(InhaleAnimActivity.class, started).create();
        InhaleAnimActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.inhaleView.getAnimation());
        assertTrue(CrossingAnimManager.getInstance().isRunning());
        assertSame(activity.callback, CrossingAnimManager.getInstance().listener);

        // The one-second animation plays on screen, then closes the screen and frees the manager.
        controller.start().resume().visible();
        // Two seconds leaves margin past the animation's end so whatever it posts on completion
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(CrossingAnimManager.getInstance().isRunning());
    }

    @Test
    public void onlyOneAnimationRunsAtATime() {
        Application app = RuntimeEnvironment.getApplication();
        CrossingAnimManager manager = CrossingAnimManager.getInstance();
        manager.startAnim(app, Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
        Intent first = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(InhaleAnimActivity.class, first).setup();

        // While it runs, a new start launches nothing and a second screen gives up at once.
        manager.startAnim(app, Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
        // A null next start shows that the second startAnim launched nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Building again from the first launch intent stands for a second screen arriving while
        // the first still runs.
        assertTrue(Robolectric.buildActivity(InhaleAnimActivity.class, first).setup().get().isFinishing());
    }
}
