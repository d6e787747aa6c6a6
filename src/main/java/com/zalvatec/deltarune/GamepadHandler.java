/*
 * Base gamepad handler that does nothing: both event methods return false for every event, and
 * polling is empty.
 */
package com.zalvatec.deltarune;

import android.view.KeyEvent;
import android.view.MotionEvent;

class GamepadHandler {
    public boolean HandleKeyEvent(int nKeyCode, KeyEvent event) {
        return false;
    }

    public boolean HandleMotionEvent(MotionEvent event) {
        return false;
    }

    public void PollInputDevices() {
    }
}
