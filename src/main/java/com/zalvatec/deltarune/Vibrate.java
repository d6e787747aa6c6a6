/*
 * Follows one gamepad at a time and reports its buttons, sticks, triggers and d-pad as numbers
 * through getControllerValue, and also offers a one-shot device vibration. dispatchKeyEvent and
 * dispatchGenericMotionEvent write the latest input into volatile fields, which the query methods
 * read from whatever thread calls them. A device becomes active when it is added, when it sends an
 * input event or when a scan finds it. It counts as connected only after a button press, or after
 * stick, trigger or d-pad movement beyond 0.19. The first query made while an activity exists
 * registers the InputManager listener on the main thread.
 */
package com.zalvatec.deltarune;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Vibrate extends ExtensionBase implements InputManager.InputDeviceListener {
    private static final String TAG = "yoyo";

    /**
     * Moves listener registration onto the main thread when a query arrives from another thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Minimum gap between the device scans that isControllerConnected triggers.
     */
    private static final long SCAN_INTERVAL_MS = 1000;
    /**
     * Magnitude below which an axis counts as zero, both when choosing a right-stick or trigger
     * fallback axis and when rescaling triggers.
     */
    private static final float EPS = 0.0001f;

    /**
     * -1 means no active device.
     */
    private volatile int activeDeviceId = -1;
    /**
     * Set by the first real input and cleared by resetState; until it is set, both queries report
     * nothing.
     */
    private volatile boolean activeDeviceActivated = false;
    private volatile boolean listenerRegistered = false;
    /**
     * Stops a second registration from being queued while one is pending on the main thread.
     */
    private volatile boolean listenerRegistering = false;
    private volatile long lastScanMs = 0;

    /**
     * Stick values as the device reports them, with the device's flat zone zeroed.
     */
    private volatile float lx, ly, rx, ry;
    /**
     * Trigger values normalised to 0..1 by getTrigger.
     */
    private volatile float l2, r2;
    private volatile float l1, r1;
    private volatile float a, b, x, y;
    /**
     * D-pad as axes that take -1, 0 or 1; the four per-direction 0/1 fields below are kept in step
     * with them.
     */
    private volatile float dpx, dpy;
    private volatile float dpadUp, dpadDown, dpadLeft, dpadRight;
    private volatile float menu, options;
    private volatile float l3, r3;


    /**
     * For example, strength 0.5 gives 127.5, which is cast to amplitude 127. Strength 0 is clamped
     * up to 1, so the amplitude stays within 1..255.
     */
    public void VibrateOnce(double ms, double strength) {
        Activity act = RunnerActivity.CurrentActivity;
        if (act == null) return;

        Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;

        long duration = (long) clamp(ms, 1, 10000);
        int amplitude = (int) clamp(strength * 255, 1, 255);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
        } else {
            vibrator.vibrate(duration);
        }
    }


    /**
     * Returns 1.0 or 0.0. The fast path applies only when the active device is still a gamepad and
     * has been used. Otherwise at most one scan runs per SCAN_INTERVAL_MS. A scan that picks a new
     * device also calls resetState, so the result stays 0.0 until that device sends input.
     */
    public double isControllerConnected() {
        ensureListener();

        if (activeDeviceId != -1 && isGamepadDevice(activeDeviceId) && activeDeviceActivated) {
            return 1.0;
        }

        long now = SystemClock.uptimeMillis();
        // lastScanMs starts at 0, so the first call scans; after that, calls at 400 ms and 1100 ms
        // past a scan skip and rescan respectively.
        if (now - lastScanMs >= SCAN_INTERVAL_MS) {
            lastScanMs = now;
            scanAndPickActiveIfNeeded();
        }

        return (activeDeviceId != -1 && activeDeviceActivated) ? 1.0 : 0.0;
    }


    /**
     * ID is truncated to int, and two numbering schemes read the same state: 0 and 31057 both
     * return lx, and 8 and 32769 both return a. Buttons give 0 or 1, triggers 0..1, and unknown
     * IDs or an inactive device give 0.
     */
    public double getControllerValue(double ID) {
        ensureListener();

        if (activeDeviceId == -1 || !activeDeviceActivated) {
            return 0.0;
        }

        int id = (int) ID;

        switch (id) {
            case 31057: return lx;
            case 31058: return ly;
            case 31059: return rx;
            case 31060: return ry;

            case 0: return lx;
            case 1: return ly;
            case 2: return rx;
            case 3: return ry;

            case 32773: return l1;
            case 6:     return l1;

            case 32775: return r1;
            case 7:     return r1;

            case 32774: return l2;
            case 4:     return l2;

            case 32776: return r2;
            case 5:     return r2;

            case 32769: return a;       // A
            case 32770: return b;       // B
            case 32771: return x;       // X
            case 32772: return y;       // Y

            case 9:  return b;          // B
            case 8:  return a;          // A
            case 11: return y;          // Y
            case 10: return x;          // X

            case 32777: return options; // Options
            case 32778: return menu;    // Menu
            case 19:    return options; // Options
            case 18:    return menu;    // Menu

            case 32779: return l3;
            case 32780: return r3;
            case 20:    return l3;
            case 21:    return r3;

            case 32781: return dpadUp;
            case 32782: return dpadDown;
            case 32783: return dpadLeft;
            case 32784: return dpadRight;

            case 14:    return dpadUp;
            case 15:    return dpadDown;
            case 16:    return dpadLeft;
            case 17:    return dpadRight;
            // These two return the d-pad axes (-1, 0 or 1) rather than the per-direction flags.
            case 12:    return dpx;
            case 13:    return dpy;
        }

        return 0.0;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // An added gamepad is adopted only when none is active; resetState leaves it waiting for
        // input before it counts as connected.
        if (!isGamepadDevice(deviceId)) return;
        Log.i(TAG, "[Vibrate] gamepad added id=" + deviceId);
        if (activeDeviceId == -1) {
            activeDeviceId = deviceId;
            resetState();
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        Log.i(TAG, "[Vibrate] device removed id=" + deviceId);
        // Only removal of the active device matters: its state is cleared and another connected
        // gamepad, if any, is picked at once.
        if (deviceId == activeDeviceId) {
            activeDeviceId = -1;
            resetState();
            scanAndPickActiveIfNeeded();
        }
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {}

    /**
     * Returns false on every path, including after the key has been recorded.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int deviceId = event.getDeviceId();
        if (!isGamepadDevice(deviceId)) return false;

        if (activeDeviceId == -1) {
            activeDeviceId = deviceId;
            resetState();
        }
        // While one gamepad is active, keys from any other gamepad are ignored.
        if (deviceId != activeDeviceId) return false;

        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        float v = down ? 1f : 0f;

        // Any press activates the device, including keys the switch below does not map; releases
        // never do.
        if (down && !activeDeviceActivated) {
            activeDeviceActivated = true;
            Log.i(TAG, "[Vibrate] active gamepad activated by button press (ID=" + deviceId + ")");
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A: a = v; break;
            case KeyEvent.KEYCODE_BUTTON_B: b = v; break;
            case KeyEvent.KEYCODE_BUTTON_X: x = v; break;
            case KeyEvent.KEYCODE_BUTTON_Y: y = v; break;
            case KeyEvent.KEYCODE_BUTTON_L1: l1 = v; break;
            case KeyEvent.KEYCODE_BUTTON_R1: r1 = v; break;

            // Start and Menu both drive menu; Back, Select and Mode all drive options.
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_MENU:
                menu = v;
                break;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE:
                options = v;
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBL: l3 = v; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: r3 = v; break;

            case KeyEvent.KEYCODE_DPAD_UP:
                dpadUp = v;
                // On release the opposite direction takes over if still held. For example, with
                // down held (dpy 1), pressing up sets -1, and releasing up returns dpy to 1.
                if (down) dpy = -1f;
                else if (dpadDown > 0.5f) dpy = 1f;
                else dpy = 0f;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                dpadDown = v;
                if (down) dpy = 1f;
                else if (dpadUp > 0.5f) dpy = -1f;
                else dpy = 0f;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                dpadLeft = v;
                if (down) dpx = -1f;
                else if (dpadRight > 0.5f) dpx = 1f;
                else dpx = 0f;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                dpadRight = v;
                if (down) dpx = 1f;
                else if (dpadLeft > 0.5f) dpx = -1f;
                else dpx = 0f;
                break;
        }

        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        int deviceId = event.getDeviceId();
        if (!isGamepadDevice(deviceId)) return false;

        int src = event.getSource();
        // The event's own source must carry joystick or gamepad bits, not just its device.
        if (((src & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) &&
                ((src & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)) return false;

        if (activeDeviceId == -1) {
            activeDeviceId = deviceId;
            resetState();
        }
        if (deviceId != activeDeviceId) return false;

        InputDevice dev = event.getDevice();
        if (dev == null) return false;

        // Each motion event overwrites every axis and trigger, so hat values also replace any
        // d-pad state set by key events.
        lx = getCenteredAxis(event, dev, MotionEvent.AXIS_X);
        ly = getCenteredAxis(event, dev, MotionEvent.AXIS_Y);

        float axisZ  = getCenteredAxis(event, dev, MotionEvent.AXIS_Z);
        float axisRz = getCenteredAxis(event, dev, MotionEvent.AXIS_RZ);
        float axisRx = getCenteredAxis(event, dev, MotionEvent.AXIS_RX);
        float axisRy = getCenteredAxis(event, dev, MotionEvent.AXIS_RY);

        // Right stick: prefer Z/RZ, fall back to RX/RY
        rx = (Math.abs(axisZ)  > EPS) ? axisZ  : axisRx;
        ry = (Math.abs(axisRz) > EPS) ? axisRz : axisRy;

        // Hat axes are read raw, without the flat-zone cut.
        dpx = getAxis(event, dev, MotionEvent.AXIS_HAT_X);
        dpy = getAxis(event, dev, MotionEvent.AXIS_HAT_Y);

        // A hat value beyond 0.5 in either direction sets that direction's flag.
        dpadLeft  = (dpx < -0.5f) ? 1f : 0f;
        dpadRight = (dpx >  0.5f) ? 1f : 0f;
        dpadUp    = (dpy < -0.5f) ? 1f : 0f;
        dpadDown  = (dpy >  0.5f) ? 1f : 0f;

        l2 = getTrigger(event, dev, true);
        r2 = getTrigger(event, dev, false);

        /* ---------- ACTIVATION ---------- */

        if (!activeDeviceActivated) {
            // For example, lx 0.25 activates the device and 0.1 does not; triggers only count when
            // positive.
            boolean used =
                    Math.abs(lx) > 0.19f ||
                            Math.abs(ly) > 0.19f ||
                            Math.abs(rx) > 0.19f ||
                            Math.abs(ry) > 0.19f ||
                            l2 > 0.19f ||
                            r2 > 0.19f ||
                            Math.abs(dpx) > 0.19f ||
                            Math.abs(dpy) > 0.19f;

            if (used) {
                activeDeviceActivated = true;
                Log.i(TAG, "[Vibrate] active gamepad activated by stick/trigger motion (ID=" + deviceId + ")");
            }
        }

        return false;
    }

    /**
     * Returns at once when registration is done or pending. If no activity exists yet, nothing is
     * marked, so a later query tries again.
     */
    private void ensureListener() {
        if (listenerRegistered || listenerRegistering) return;

        Activity act = RunnerActivity.CurrentActivity;
        if (act == null) return;

        listenerRegistering = true;

        Runnable r = () -> {
            try {
                if (listenerRegistered) return;
                InputManager im = (InputManager) act.getSystemService(Context.INPUT_SERVICE);
                if (im != null) {
                    // A null handler delivers callbacks on the registering thread's looper, which
                    // here is the main thread.
                    im.registerInputDeviceListener(this, null);
                    listenerRegistered = true;
                    Log.i(TAG, "[Vibrate] InputDeviceListener registered");
                }
                // The scan runs even when no InputManager was obtained.
                scanAndPickActiveIfNeeded();
            } finally {
                // The pending flag is cleared even if registration throws, so a later query can
                // retry.
                listenerRegistering = false;
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    private void scanAndPickActiveIfNeeded() {
        // A current device that is still a gamepad is kept, even if another gamepad appears
        // earlier in the device list.
        if (activeDeviceId != -1 && isGamepadDevice(activeDeviceId)) return;

        int bestId = -1;
        for (int id : InputDevice.getDeviceIds()) {
            if (isGamepadDevice(id)) {
                bestId = id;
                break;
            }
        }

        // State is reset only when the choice changes; if no gamepad is found, the active ID
        // becomes -1.
        if (bestId != activeDeviceId) {
            activeDeviceId = bestId;
            resetState();
            if (bestId != -1) {
                Log.i(TAG, "[Vibrate] active gamepad id=" + bestId);
            }
        }
    }

    /**
     * Virtual devices and devices whose name contains any of the listed fragments are refused;
     * "touch" alone already covers "touchscreen". A device then needs joystick or gamepad source
     * bits plus at least one of the listed axes or buttons.
     */
    private boolean isGamepadDevice(int deviceId) {
        InputDevice dev = InputDevice.getDevice(deviceId);
        if (dev == null) return false;

        if (dev.isVirtual()) return false;

        String name = dev.getName();
        String descriptor = dev.getDescriptor();

        if (name != null) {
            String lname = name.toLowerCase();
            if (lname.contains("uinput-fpc")) return false;
            if (lname.contains("fingerprint")) return false;
            if (lname.contains("touchscreen")) return false;
            if (lname.contains("touch")) return false;
            if (lname.contains("sensor")) return false;
        }

        if (descriptor != null && descriptor.toLowerCase().contains("uinput-fpc")) {
            return false;
        }

        int sources = dev.getSources();
        boolean hasGamepadSource =
                ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) ||
                        ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD);
        if (!hasGamepadSource) return false;

        boolean validMotion =
                dev.getMotionRange(MotionEvent.AXIS_X) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_Y) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_RZ) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_RX) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_RY) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_Z) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_HAT_X) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_HAT_Y) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_BRAKE) != null ||
                        dev.getMotionRange(MotionEvent.AXIS_GAS) != null;

        boolean validButtons = false;
        try {
            boolean[] hasKeys = dev.hasKeys(
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_B,
                    KeyEvent.KEYCODE_BUTTON_X,
                    KeyEvent.KEYCODE_BUTTON_Y,
                    KeyEvent.KEYCODE_BUTTON_L1,
                    KeyEvent.KEYCODE_BUTTON_R1,
                    KeyEvent.KEYCODE_BUTTON_START,
                    KeyEvent.KEYCODE_DPAD_UP
            );
            for (boolean hasKey : hasKeys) {
                if (hasKey) { validButtons = true; break; }
            }
        } catch (Throwable ignored) {}

        return validMotion || validButtons;
    }

    /**
     * Zeroes every input and clears activation, so a newly chosen device must be used before it
     * reports as connected.
     */
    private void resetState() {
        lx = ly = rx = ry = 0f;
        l1 = r1 = 0f;
        l2 = r2 = 0f;
        a = b = x = y = 0f;
        dpx = dpy = 0f;
        dpadUp = dpadDown = dpadLeft = dpadRight = 0f;
        menu = options = 0f;
        l3 = r3 = 0f;
        activeDeviceActivated = false;
    }

    /**
     * Returns 0 when the device has no such axis for this event's source; no flat zone is applied.
     */
    private float getAxis(MotionEvent event, InputDevice dev, int axis) {
        InputDevice.MotionRange range = dev.getMotionRange(axis, event.getSource());
        return (range == null) ? 0f : event.getAxisValue(axis);
    }

    /**
     * Values inside the device's flat zone become 0. For example, with flat 0.1, a value of 0.08
     * gives 0 and 0.15 gives 0.15.
     */
    private float getCenteredAxis(MotionEvent event, InputDevice dev, int axis) {
        InputDevice.MotionRange range = dev.getMotionRange(axis, event.getSource());
        if (range == null) return 0f;
        float value = event.getAxisValue(axis);
        if (Math.abs(value) > range.getFlat()) return value;
        return 0f;
    }

    /**
     * Reads the trigger axis and falls back to brake or gas when it is near zero. A negative value
     * is taken as a -1..1 reading and rescaled, so -1 gives 0 and -0.5 gives 0.25; the result is
     * then clamped to 0..1.
     */
    private float getTrigger(MotionEvent event, InputDevice dev, boolean left) {
        float v = left
                ? getAxis(event, dev, MotionEvent.AXIS_LTRIGGER)
                : getAxis(event, dev, MotionEvent.AXIS_RTRIGGER);
        if (Math.abs(v) < EPS) {
            v = left
                    ? getAxis(event, dev, MotionEvent.AXIS_BRAKE)
                    : getAxis(event, dev, MotionEvent.AXIS_GAS);
        }
        if (v < -EPS) v = (v + 1f) * 0.5f;
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        return v;
    }

    private double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

}
