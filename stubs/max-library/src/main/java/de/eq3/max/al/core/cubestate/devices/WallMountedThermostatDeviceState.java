// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

public class WallMountedThermostatDeviceState extends ThermostatDeviceState implements IWallMountedThermostatDeviceState {

	private boolean displayActualTemperature;

	public boolean isDisplayActualTemperature() {
		return displayActualTemperature;
	}

	public void setDisplayActualTemperature(boolean displayActualTemperature) {
		this.displayActualTemperature = displayActualTemperature;
	}
}
