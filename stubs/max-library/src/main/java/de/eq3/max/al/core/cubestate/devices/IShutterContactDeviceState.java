// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

public interface IShutterContactDeviceState {
	boolean isBatteryLow();

	boolean isTransmitError();

	boolean isWindowOpen();

	void setWindowOpen(boolean windowOpen);
}
