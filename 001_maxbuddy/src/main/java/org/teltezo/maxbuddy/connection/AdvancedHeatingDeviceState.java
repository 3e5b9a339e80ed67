/*
 * Extends the library's heating thermostat state with three extra values: a valve position, a
 * measured temperature and a measurement timestamp. The constructor copies the source state's
 * settable fields through the inherited setters, so a plain library state can be wrapped into this
 * richer type. The extra values are then filled in through their own setters.
 */
package org.teltezo.maxbuddy.connection;

import de.eq3.max.al.core.cubestate.devices.HeatingThermostatDeviceState;

public class AdvancedHeatingDeviceState extends HeatingThermostatDeviceState {
	
	private int valvePosition;
	private double measuredTemperature;
	/**
	 * Stored and returned unchanged; nothing in this class sets it except the setter, so its unit
	 * is whatever the caller uses.
	 */
	private long lastMeasurementUpdate;
	
	public AdvancedHeatingDeviceState(HeatingThermostatDeviceState originalState) {
		setBatteryLow(originalState.isBatteryLow());
		setBoostDuration(originalState.getBoostDuration());
		setBoostValve(originalState.getBoostValve());
		setComfortTemperature(originalState.getComfortTemperature());
		setDaylightSaving(originalState.isDaylightSaving());
		setDecalcificationDate(originalState.getDecalcificationDate());
		setEcoTemperature(originalState.getEcoTemperature());
		setMaxSetPointTemperature(originalState.getMaxSetPointTemperature());
		setMaxValve(originalState.getMaxValve());
		setMinSetPointTemperature(originalState.getMinSetPointTemperature());
		// The room control mode is passed on as its enum ordinal, so originalState must have a
		// non-null mode or this line throws.
		setRoomControlMode(originalState.getRoomControlMode().ordinal());
		setSetPointTemperature(originalState.getSetPointTemperature());
		setTemperatureOffset(originalState.getTemperatureOffset());
		setTransmitError(originalState.isTransmitError());
		setVacationEndDay(originalState.getVacationEndDay());
		setVacationEndMonth(originalState.getVacationEndMonth());
		setVacationEndMonthLSB(originalState.getVacationEndMonthLSB());
		setVacationEndTime(originalState.getVacationEndTime());
		setVacationEndYear(originalState.getVacationEndYear());
		setValveOffset(originalState.getValveOffset());
		setWeekTemperatureProfile(originalState.getWeekTemperatureProfile());
		setWindowOpenDuration(originalState.getWindowOpenDuration());
		setWindowOpenTemperature(originalState.getWindowOpenTemperature());
		
		// The valve position is copied only when the source is already an advanced state; wrapping
		// a plain library state leaves all three extra values at their default of 0.
		if(originalState instanceof AdvancedHeatingDeviceState) {
			setValvePosition(((AdvancedHeatingDeviceState) originalState).valvePosition);
		}
	}
	
	public void setValvePosition(int valvePosition) {
		this.valvePosition = valvePosition;
	}
	
	public int getValvePosition() {
		return valvePosition;
	}
	
	public void setMeasuredTemperature(double measuredTemperature) {
		this.measuredTemperature = measuredTemperature;
	}
	
	public double getMeasuredTemperature() {
		return measuredTemperature;
	}
	
	public long getLastMeasurementUpdate() {
		return lastMeasurementUpdate;
	}
	
	public void setLastMeasurementUpdate(long lastMeasurementUpdate) {
		this.lastMeasurementUpdate = lastMeasurementUpdate;
	}

}
