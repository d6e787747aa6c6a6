/*
 * Application class based on MultiDexApplication; onCreate only calls the parent.
 */
package com.zalvatec.deltarune;

import androidx.multidex.MultiDexApplication;

public class RunnerApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
