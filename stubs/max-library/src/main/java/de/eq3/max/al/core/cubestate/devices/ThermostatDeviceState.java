// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.devices;

import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.RoomControlMode;

/** Configuration and live values shared by heating and wall-mounted thermostats. */
public abstract class ThermostatDeviceState extends DeviceState {

	private RoomControlMode roomControlMode = RoomControlMode.Auto;
	private double temperatureOffset;
	/** minutes */
	private int boostDuration;
	/** percent */
	private int boostValve;
	private double comfortTemperature;
	private double ecoTemperature;
	private double maxSetPointTemperature;
	private double minSetPointTemperature;
	private double setPointTemperature;
	private double windowOpenTemperature;
	/** minutes */
	private int windowOpenDuration;
	/** percent */
	private int maxValve;
	/** percent */
	private int valveOffset;
	private boolean daylightSaving;
	/** (cube weekday number << 5) | hour */
	private int decalcificationDate;
	private int vacationEndDay;
	private int vacationEndMonth;
	/** lowest bit of the month */
	private int vacationEndMonthLSB;
	/** half hours since midnight */
	private int vacationEndTime;
	private int vacationEndYear;
	private IWeekTemperatureProfile weekTemperatureProfile;

	public RoomControlMode getRoomControlMode() {
		return roomControlMode;
	}

	/** Takes the mode's ordinal (the cube's mode number). */
	public void setRoomControlMode(int mode) {
		this.roomControlMode = RoomControlMode.values()[mode];
	}

	public double getTemperatureOffset() {
		return temperatureOffset;
	}

	public void setTemperatureOffset(double temperatureOffset) {
		this.temperatureOffset = temperatureOffset;
	}

	public int getBoostDuration() {
		return boostDuration;
	}

	public void setBoostDuration(int boostDuration) {
		this.boostDuration = boostDuration;
	}

	public int getBoostValve() {
		return boostValve;
	}

	public void setBoostValve(int boostValve) {
		this.boostValve = boostValve;
	}

	public double getComfortTemperature() {
		return comfortTemperature;
	}

	public void setComfortTemperature(double comfortTemperature) {
		this.comfortTemperature = comfortTemperature;
	}

	public double getEcoTemperature() {
		return ecoTemperature;
	}

	public void setEcoTemperature(double ecoTemperature) {
		this.ecoTemperature = ecoTemperature;
	}

	public double getMaxSetPointTemperature() {
		return maxSetPointTemperature;
	}

	public void setMaxSetPointTemperature(double maxSetPointTemperature) {
		this.maxSetPointTemperature = maxSetPointTemperature;
	}

	public double getMinSetPointTemperature() {
		return minSetPointTemperature;
	}

	public void setMinSetPointTemperature(double minSetPointTemperature) {
		this.minSetPointTemperature = minSetPointTemperature;
	}

	public double getSetPointTemperature() {
		return setPointTemperature;
	}

	public void setSetPointTemperature(double setPointTemperature) {
		this.setPointTemperature = setPointTemperature;
	}

	public double getWindowOpenTemperature() {
		return windowOpenTemperature;
	}

	public void setWindowOpenTemperature(double windowOpenTemperature) {
		this.windowOpenTemperature = windowOpenTemperature;
	}

	public int getWindowOpenDuration() {
		return windowOpenDuration;
	}

	public void setWindowOpenDuration(int windowOpenDuration) {
		this.windowOpenDuration = windowOpenDuration;
	}

	public int getMaxValve() {
		return maxValve;
	}

	public void setMaxValve(int maxValve) {
		this.maxValve = maxValve;
	}

	public int getValveOffset() {
		return valveOffset;
	}

	public void setValveOffset(int valveOffset) {
		this.valveOffset = valveOffset;
	}

	public boolean isDaylightSaving() {
		return daylightSaving;
	}

	public void setDaylightSaving(boolean daylightSaving) {
		this.daylightSaving = daylightSaving;
	}

	public int getDecalcificationDate() {
		return decalcificationDate;
	}

	public void setDecalcificationDate(int decalcificationDate) {
		this.decalcificationDate = decalcificationDate;
	}

	public int getVacationEndDay() {
		return vacationEndDay;
	}

	public void setVacationEndDay(int vacationEndDay) {
		this.vacationEndDay = vacationEndDay;
	}

	public int getVacationEndMonth() {
		return vacationEndMonth;
	}

	public void setVacationEndMonth(int vacationEndMonth) {
		this.vacationEndMonth = vacationEndMonth;
	}

	public int getVacationEndMonthLSB() {
		return vacationEndMonthLSB;
	}

	public void setVacationEndMonthLSB(int vacationEndMonthLSB) {
		this.vacationEndMonthLSB = vacationEndMonthLSB;
	}

	public int getVacationEndTime() {
		return vacationEndTime;
	}

	public void setVacationEndTime(int vacationEndTime) {
		this.vacationEndTime = vacationEndTime;
	}

	public int getVacationEndYear() {
		return vacationEndYear;
	}

	public void setVacationEndYear(int vacationEndYear) {
		this.vacationEndYear = vacationEndYear;
	}

	public IWeekTemperatureProfile getWeekTemperatureProfile() {
		return weekTemperatureProfile;
	}

	public void setWeekTemperatureProfile(IWeekTemperatureProfile weekTemperatureProfile) {
		this.weekTemperatureProfile = weekTemperatureProfile;
	}
}
