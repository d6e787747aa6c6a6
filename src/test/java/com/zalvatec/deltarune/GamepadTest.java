package com.zalvatec.deltarune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    private static final int PAD = 7;
    private static final int SOURCES = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    private ActivityController<RunnerActivity> controller;
    private RunnerActivity activity;
    private Vibrate vibrate;
    private InputManager inputManager;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(RunnerActivity.class).setup();
        activity = controller.get();
        vibrate = (Vibrate) activity.extensions.get(0);
        inputManager = activity.getSystemService(InputManager.class);
    }

    private InputDevice addPad(String descriptor) {
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(PAD).setName("Pad").setDescriptor(descriptor)
                .setSources(SOURCES)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_BRAKE, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0)
                .build();
        shadowOf(inputManager).addInputDevice(pad);
        shadowOf(inputManager).addInputDeviceKeys(PAD, new int[]{KeyEvent.KEYCODE_BUTTON_A});
        return pad;
    }

    private boolean key(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        return activity.dispatchKeyEvent(
                new KeyEvent(now, now, action, keyCode, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private void move(InputDevice pad, float x, float brake, float rtrigger) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_BRAKE, brake);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, rtrigger);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{props}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(pad);
        activity.dispatchGenericMotionEvent(event);
    }

    @Test
    public void vibrateOnceClampsDurationAndStrength() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrate.VibrateOnce(20000, 0.5);
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        // Strength 0 and 3 would be amplitudes 0 and 765, which createOneShot rejects.
        vibrate.VibrateOnce(0, 0);
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
        vibrate.VibrateOnce(250, 3);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void controllerConnectsOnceUsedAndDisconnectsWhenRemoved() {
        InputDevice pad = addPad("pad-1");
        assertEquals(0.0, vibrate.isControllerConnected(), 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(0.0, vibrate.isControllerConnected(), 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(1.0, vibrate.isControllerConnected(), 0);

        shadowOf(inputManager).removeInputDevice(PAD);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0.0, vibrate.isControllerConnected(), 0);

        shadowOf(inputManager).addInputDevice(pad);
        move(pad, 0.15f, 0, 0);
        assertEquals(0.0, vibrate.isControllerConnected(), 0);
        move(pad, 0.5f, 0, 0);
        assertEquals(1.0, vibrate.isControllerConnected(), 0);
    }

    @Test
    public void controllerValuesFollowTheGamepadsEvents() {
        InputDevice pad = addPad("pad-1");
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(1.0, vibrate.getControllerValue(32769), 0);
        assertEquals(1.0, vibrate.getControllerValue(8), 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(0.0, vibrate.getControllerValue(32769), 0);

        // The d-pad axis follows the most recent press, and falls back to a direction still held.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(-1.0, vibrate.getControllerValue(13), 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1.0, vibrate.getControllerValue(13), 0);
        assertEquals(1.0, vibrate.getControllerValue(32782), 0);

        // Inside the flat range the stick reads 0; BRAKE stands in for LTRIGGER and -0.5 maps to 0.25.
        move(pad, 0.08f, -0.5f, 0.8f);
        assertEquals(0.0, vibrate.getControllerValue(31057), 0);
        assertEquals(0.25, vibrate.getControllerValue(4), 1e-6);
        assertEquals(0.8, vibrate.getControllerValue(32776), 1e-6);
        move(pad, 0.6f, 0, 0);
        assertEquals(0.6, vibrate.getControllerValue(0), 1e-6);
        assertEquals(0.0, vibrate.getControllerValue(999), 0);
    }

    @Test
    public void callbacksReachTheExtensionsAndHandledOnesStopTheActivity() {
        int[] clicks = {0};
        Dialog dialog = new Dialog(activity);
        activity.extensions.add(new ExtensionBase() {
            @Override public boolean performClick() { clicks[0]++; return true; }
            @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return true; }
            @Override public Dialog onCreateDialog(int id) { return dialog; }
        });
        activity.findViewById(R.id.demogl).performClick();
        assertEquals(1, clicks[0]);
        assertSame(dialog, activity.onCreateDialog(3));

        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        activity.extensions.remove(activity.extensions.size() - 1);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joystickDescriptorFallsBackToTheName() {
        GamepadHandler_API16 handler = new GamepadHandler_API16();
        assertEquals("pad-1", handler.GetJoystickDescriptor(addPad("pad-1")));
        assertEquals("Pad", handler.GetJoystickDescriptor(addPad("")));
    }
}
