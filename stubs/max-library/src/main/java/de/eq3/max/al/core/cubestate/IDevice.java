// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import de.eq3.max.al.core.cubestate.devices.DeviceState;

public interface IDevice {
	DeviceType getDeviceType();

	int getRadioAddress();

	DeviceState getState();

	String getName();

	String getSerialNumber();

	int getFirmwareVersion();

	RadioState getRadioState();
}
