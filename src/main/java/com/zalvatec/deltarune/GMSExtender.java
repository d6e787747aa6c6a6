/*
 * Restarts the app as a fresh RunnerActivity task carrying a lowercased "runner" extra, then kills
 * the current process; GetWadName reads that extra back from the current activity's intent.
 */
package com.zalvatec.deltarune;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.yoyogames.runner.RunnerJNILib;

public class GMSExtender {

    Context context = RunnerJNILib.GetApplicationContext();

    public static String GetWadName(){
        return RunnerActivity.CurrentActivity.getIntent().getStringExtra("runner");

    }

    public void GameChangeExt(String runner) {
        if (runner == null) runner = "";
        runner = runner.toLowerCase();
        Log.d("yoyo", "GMSExtender: runner " + runner);

        Context context = RunnerJNILib.GetApplicationContext();

        Intent gmsIntent = new Intent(context, RunnerActivity.class);
        // An empty runner is stored as a null extra, so GetWadName then returns null rather than
        // an empty string.
        gmsIntent.putExtra("runner", runner.isEmpty() ? null : runner);
        gmsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(gmsIntent);
        Process.killProcess(Process.myPid());

    }

}
