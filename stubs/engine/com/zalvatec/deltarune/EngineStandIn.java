/*
 * Stand-in for the native game engine, which is not in this project. Under Robolectric it launches
 * the app's launcher activity as Android does, then reads lines "Class.function arg ..." from
 * standard input, calls that function on the extension object that RunnerActivity keeps (a static
 * function on its class), and prints what it returns. Arguments are passed as double or String, as
 * the function takes them. A line it can't call gets a one-line error.
 */
package com.zalvatec.deltarune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class EngineStandIn {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(call(line.trim().split("\\s+")));
            } catch (InvocationTargetException e) {
                System.out.println("error: " + line.trim() + ": " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + line.trim() + ": " + e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static Object call(String[] words) throws Exception {
        int dot = words[0].lastIndexOf('.');
        if (dot < 0) throw new IllegalArgumentException("expected Class.function");
        Class<?> type = Class.forName(
                RunnerActivity.class.getPackage().getName() + "." + words[0].substring(0, dot));
        String name = words[0].substring(dot + 1);

        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().equals(name) || params.length != words.length - 1) continue;
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                args[i] = params[i] == double.class ? (Object) Double.parseDouble(words[i + 1]) : words[i + 1];
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                target = RunnerActivity.CurrentActivity.extensions.stream().filter(type::isInstance)
                        .findFirst().orElseThrow(() -> new IllegalStateException("no " + type.getSimpleName() + " extension"));
            }
            return method.invoke(target, args);
        }
        throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " argument(s)");
    }
}
