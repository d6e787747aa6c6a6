package com.zalvatec.deltarune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FrameRateAndGameChangeTest {

    private static Display.Mode mode(int id, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(1920).setHeight(1080).setRefreshRate(hz).build();
    }

    private static <T> T extension(Class<T> type) {
        for (Object extension : RunnerActivity.CurrentActivity.extensions) {
            if (type.isInstance(extension)) return type.cast(extension);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void setFrameRatePicksTheLowestCleanMultipleMode() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(1, 120), mode(2, 90), mode(3, 60));
        RunnerActivity activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        FrameFix frameFix = extension(FrameFix.class);

        assertEquals(1.0, frameFix.set_frame_rate(30), 0);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(30f, attributes.preferredRefreshRate, 0);
        assertEquals(3, attributes.preferredDisplayModeId);

        // 144 Hz is more than 1.5 Hz from every mode's multiple, so the mode stays.
        assertEquals(1.0, frameFix.set_frame_rate(144), 0);
        shadowOf(Looper.getMainLooper()).idle();
        attributes = activity.getWindow().getAttributes();
        assertEquals(144f, attributes.preferredRefreshRate, 0);
        assertEquals(3, attributes.preferredDisplayModeId);

        assertEquals(0.0, frameFix.set_frame_rate(0), 0);
        assertEquals(0.0, frameFix.set_frame_rate(-5), 0);

        // A recreated activity has a new window, which gets the same target again.
        RunnerActivity recreated = Robolectric.buildActivity(RunnerActivity.class).setup().get();
        assertEquals(1.0, extension(FrameFix.class).set_frame_rate(144), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(144f, recreated.getWindow().getAttributes().preferredRefreshRate, 0);
    }

    @Test
    public void gameChangeRestartsTheRunnerWithTheWadName() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(RunnerActivity.class).setup();
        extension(GMSExtender.class).GameChangeExt("Chapter2");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RunnerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("chapter2", started.getStringExtra("runner"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Robolectric.buildActivity(RunnerActivity.class, started).setup();
        assertEquals("chapter2", GMSExtender.GetWadName());

        extension(GMSExtender.class).GameChangeExt("");
        Robolectric.buildActivity(RunnerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertNull(GMSExtender.GetWadName());
    }
}
