// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** Device kinds. */
public enum DeviceType {
	Cube, HeatingThermostat, WallMountedThermostat, ShutterContact, PushButton;

	/** The kind of a cube type number (1 and 2 are both radiator thermostats). */
	public static DeviceType fromValue(int value) {
		return new DeviceType[] { Cube, HeatingThermostat, HeatingThermostat, WallMountedThermostat, ShutterContact,
				PushButton }[value];
	}
}
