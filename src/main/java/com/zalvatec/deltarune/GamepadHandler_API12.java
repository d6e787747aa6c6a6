package com.zalvatec.deltarune;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class GamepadHandler_API12 extends GamepadHandler {
	/**
	 * API 12 has no device descriptor, so the device's name stands for it.
	 */
	public String GetJoystickDescriptor(InputDevice inputDevice) {
		return inputDevice.getName();
	}
}
