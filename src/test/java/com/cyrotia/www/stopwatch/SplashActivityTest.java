/*
 * Checks that SplashActivity, once created, has started one animation on its image, starts
 * StopTimerActivity within five seconds of real time, and is finishing by then.
 */
package com.cyrotia.www.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void opensTheStopwatchAfterASecondAndFinishes() throws InterruptedException {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The shadow lists the animations started on that view, so exactly one must have been
        // started during setup.
        assertEquals(1, shadowOf((View) splash.findViewById(R.id.imgSplashScreen)).getAnimations().size());
        Intent next = null;
        // At most 50 tries of 100 ms, a 5 second bound in real time, since the splash's step runs
        // on the wall clock and not Robolectric's.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(StopTimerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
