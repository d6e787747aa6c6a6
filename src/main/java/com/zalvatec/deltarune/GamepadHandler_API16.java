/*
 * Uses InputDevice.getDescriptor, available from API 16, as the joystick descriptor, and defers to
 * the parent class when it returns null or an empty string.
 */
package com.zalvatec.deltarune;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class GamepadHandler_API16 extends GamepadHandler_API12 {
	@Override
	public String GetJoystickDescriptor(InputDevice inputDevice) {
		String result = inputDevice.getDescriptor();
		if (result != null && !result.isEmpty()) {
			return result;
		}

		return super.GetJoystickDescriptor(inputDevice);
	}
}
