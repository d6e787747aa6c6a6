/*
 * Stand-in for the game engine's Java bridge, a part of the host engine that is not in this
 * project: only GetApplicationContext, answering the running application's context.
 */
package com.yoyogames.runner;

import android.app.ActivityThread;
import android.content.Context;

public class RunnerJNILib {
    public static Context GetApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
