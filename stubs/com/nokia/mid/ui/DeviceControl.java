// Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no registry serves:
// the phone's backlight. The emulator's screen is always lit, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
