package com.zalvatec.deltarune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheGameSurfaceAndCreatesTheExtensions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RunnerApplication);
        PackageManager pm = app.getPackageManager();
        assertEquals(app.getString(R.string.app_name), pm.getApplicationLabel(app.getApplicationInfo()).toString());

        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertSame(activity, RunnerActivity.CurrentActivity);
        assertTrue(activity.findViewById(R.id.demogl) instanceof SurfaceView);
        assertEquals(4, RunnerActivity.CurrentActivity.extensions.size());
        assertEquals(1.0, new AndroidSaveProviderExt().init_save_provider(), 0);
    }
}
