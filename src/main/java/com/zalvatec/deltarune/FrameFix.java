/*
 * Asks the system to run the display near a target frame rate for the current activity.
 * set_frame_rate checks the target and posts applyFrameRate to the UI thread. On Android 11 and
 * later, applyFrameRate sets the rate on the surface of the first SurfaceView in the window. It
 * also writes a preferred refresh rate and a display mode, chosen by findCleanMultipleModeId, into
 * the window attributes. Static weak references, shared by every instance, cache the found view
 * and record which window last received the target.
 */
package com.zalvatec.deltarune;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class FrameFix {

    /**
     * The last target written to window attributes; -1 never equals an accepted target, because
     * set_frame_rate rejects values at or below zero.
     */
    private static float sWindowTarget = -1.0f;
    /**
     * The window that sWindowTarget was applied to, so that a recreated activity's new window gets
     * the target again.
     */
    private static WeakReference<Window> sTargetWindow;
    /**
     * Held weakly, so this cache does not keep an old activity's views reachable.
     */
    private static WeakReference<SurfaceView> sCachedView;

    /**
     * Returns 1.0 once the work is queued on the UI thread, not once it takes effect. Returns 0.0
     * when there is no current activity, the target is zero or negative, or posting throws.
     */
    public double set_frame_rate(double targetFps) {
        try {
            final Activity activity = RunnerActivity.CurrentActivity;
            if (activity == null) return 0.0;
            final float target = (float) targetFps;
            if (target <= 0) return 0.0;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyFrameRate(activity, target);
                }
            });
            return 1.0;
        } catch (Throwable t) {
            return 0.0;
        }
    }

    private void applyFrameRate(Activity activity, float target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Surface surface = findRenderSurface(activity);
                if (surface != null && surface.isValid()) {
                    // The three-argument overload needs API 31; CHANGE_FRAME_RATE_ALWAYS requests
                    // the switch even when it would not be seamless.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        surface.setFrameRate(target, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        surface.setFrameRate(target, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                    }
                }
            } catch (Throwable ignored) {}
        }

        // The surface rate is re-sent on every call, but window attributes only when the target or
        // the window changes. sWindowTarget is set only after setAttributes succeeds, so a failed
        // attempt is retried next time.
        if (target == sWindowTarget && sTargetWindow != null
                && sTargetWindow.get() == activity.getWindow()) return;
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wlp.preferredRefreshRate = target;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A result of 0 means no mode qualified, so preferredDisplayModeId keeps its
                // previous value.
                int best = findCleanMultipleModeId(activity, target);
                if (best > 0) wlp.preferredDisplayModeId = best;
            }

            window.setAttributes(wlp);
            sWindowTarget = target;
            sTargetWindow = new WeakReference<>(window);
        } catch (Throwable ignored) {}
    }

    private Surface findRenderSurface(Activity activity) {
        try {
            SurfaceView v = sCachedView != null ? sCachedView.get() : null;
            // The cached view is reused only while its root is this activity's current decor view;
            // after a recreate it belongs to the old window, so the tree is searched again.
            if (v == null || v.getRootView() != activity.getWindow().getDecorView()) {
                // Depth-first search of the decor view; the first SurfaceView found is used and
                // cached until the activity's window changes.
                v = findSurfaceView(activity.getWindow().getDecorView());
                if (v != null) sCachedView = new WeakReference<>(v);
            }
            return v != null ? v.getHolder().getSurface() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private SurfaceView findSurfaceView(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                SurfaceView r = findSurfaceView(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    // Picks the display mode whose refresh rate is closest to a whole multiple of the target
    @TargetApi(Build.VERSION_CODES.M)
    private int findCleanMultipleModeId(Activity activity, float target) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;
            Display display;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = activity.getDisplay();
            } else {
                display = activity.getWindowManager().getDefaultDisplay();
            }
            if (display == null) return 0;
            Display.Mode[] modes = display.getSupportedModes();
            if (modes == null || modes.length == 0) return 0;

            int bestId = 0;
            float bestDiff = Float.MAX_VALUE;
            float bestHz = Float.MAX_VALUE;
            for (Display.Mode m : modes) {
                float hz = m.getRefreshRate();
                // Nearest whole multiple, at least 1: for target 60, a 120 Hz mode gives mult 2
                // and diff 0, and a 90 Hz mode gives round(1.5)=2, so 120 and diff 30.
                float mult = Math.max(1, Math.round(hz / target));
                float diff = Math.abs(hz - (mult * target));
                // Diffs within 0.01 count as equal and the lower rate wins, so for target 60 a 60
                // Hz mode beats a 120 Hz mode.
                if (diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) < 0.01f && hz < bestHz)) {
                    bestDiff = diff;
                    bestHz = hz;
                    bestId = m.getModeId();
                }
            }
            // For target 50 with only 60 Hz and 90 Hz modes, both diffs are 10, above 1.5, so 0 is
            // returned.
            return bestDiff <= 1.5f ? bestId : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
}
