package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control: the vibration motor is a device, so the call is
 * accepted and nothing moves. Accepting it makes the game find vibration on this phone.
 */
public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
	}
}
