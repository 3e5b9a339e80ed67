// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

public interface IHeatingThermostatDeviceState {
	boolean isBatteryLow();

	boolean isTransmitError();

	double getTemperatureOffset();
}
