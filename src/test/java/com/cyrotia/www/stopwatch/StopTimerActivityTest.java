package com.cyrotia.www.stopwatch;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StopTimerActivityTest {
    private ActivityController<StopTimerActivity> controller;
    private StopTimerActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(StopTimerActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void ratePromptAsksOnALaterLaunchOnceADayHasPassed() {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1).apply();
        Robolectric.buildActivity(StopTimerActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
