// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** Device kinds; the ordinal is the cube's type number. */
public enum DeviceType {
	Cube, HeatingThermostat, HeatingThermostatPlus, WallMountedThermostat, ShutterContact, PushButton;

	public static DeviceType fromValue(int value) {
		return values()[value];
	}
}
