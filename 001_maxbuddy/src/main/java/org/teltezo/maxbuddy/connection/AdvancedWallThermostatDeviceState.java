/*
 * Extends the library's wall-mounted thermostat state with one extra value, a temperature. The
 * constructor copies the source state's settable fields through the inherited setters, so a plain
 * library state can be wrapped, and the extra temperature is set separately.
 */
package org.teltezo.maxbuddy.connection;

import de.eq3.max.al.core.cubestate.devices.WallMountedThermostatDeviceState;

public class AdvancedWallThermostatDeviceState extends
		WallMountedThermostatDeviceState {
	
	private double temperature;

	public AdvancedWallThermostatDeviceState(WallMountedThermostatDeviceState originalState) {
		setBatteryLow(originalState.isBatteryLow());
		setBoostDuration(originalState.getBoostDuration());
		setBoostValve(originalState.getBoostValve());
		setComfortTemperature(originalState.getComfortTemperature());
		setDaylightSaving(originalState.isDaylightSaving());
		setDecalcificationDate(originalState.getDecalcificationDate());
		setEcoTemperature(originalState.getEcoTemperature());
		setMaxSetPointTemperature(originalState.getMaxSetPointTemperature());
		setMinSetPointTemperature(originalState.getMinSetPointTemperature());
		// Passed on as the enum's ordinal, so a null room control mode in originalState makes this
		// line throw.
		setRoomControlMode(originalState.getRoomControlMode().ordinal());
		setSetPointTemperature(originalState.getSetPointTemperature());
		setTemperatureOffset(originalState.getTemperatureOffset());
		setTransmitError(originalState.isTransmitError());
		setDisplayActualTemperature(originalState.isDisplayActualTemperature());
		setVacationEndDay(originalState.getVacationEndDay());
		setVacationEndMonth(originalState.getVacationEndMonth());
		setVacationEndMonthLSB(originalState.getVacationEndMonthLSB());
		setVacationEndTime(originalState.getVacationEndTime());
		setVacationEndYear(originalState.getVacationEndYear());
		setWeekTemperatureProfile(originalState.getWeekTemperatureProfile());
		setWindowOpenTemperature(originalState.getWindowOpenTemperature());
		
		// The temperature is copied only from a source that is itself an advanced state; otherwise
		// it stays 0.0 until setTemperature is called.
		if(originalState instanceof AdvancedWallThermostatDeviceState) {
			setTemperature(((AdvancedWallThermostatDeviceState) originalState).temperature);
		}
	}
	
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
	
	public double getTemperature() {
		return temperature;
	}

}
