// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

/** Live values common to all devices, taken from the cube's device list. */
public abstract class DeviceState {

	private boolean valid;
	private boolean batteryLow;
	private boolean transmitError;

	/** Whether the cube holds a valid reading of this device. */
	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public void setBatteryLow(boolean batteryLow) {
		this.batteryLow = batteryLow;
	}

	public boolean isTransmitError() {
		return transmitError;
	}

	public void setTransmitError(boolean transmitError) {
		this.transmitError = transmitError;
	}
}
