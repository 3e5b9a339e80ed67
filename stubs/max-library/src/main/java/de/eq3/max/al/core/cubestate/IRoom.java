// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.Date;
import java.util.List;

public interface IRoom {
	String getName();

	int getId();

	List<IDevice> getDevices();

	double getSetPointTemperature();

	RoomTemperatureMode getTemperatureMode();

	double getComfortTemperature();

	double getEcoTemperature();

	double getMaximumTemperature();

	double getWindowOpenTemperature();

	int getDecalcificationHour();

	DayOfWeek getDecalcificationDay();

	/** Minutes. */
	int getBoostDuration();

	/** Percent. */
	int getBoostValveAngle();

	IWeekTemperatureProfile getWeekTemperatureProfile();

	RoomControlMode getControlMode();

	Date getTemporaryModeStopDate();

	boolean isSetPointTemperatureValid();
}
