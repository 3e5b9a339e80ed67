/*
 * Holds one moment of a weekly heating profile together with its target temperature. Day, hour and
 * minute are read live from the stored Calendar, so any later change to that Calendar changes what
 * the getters return.
 */
package org.teltezo.maxbuddy.profile;

import java.util.Calendar;

public class ProfileSwitchPoint {
	private final Calendar _cal;
	private final double _temperature;

	public ProfileSwitchPoint(Calendar cal, double temperature) {
		_cal = cal;
		_temperature = temperature;
	}
	
	/**
	 * Returns Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
	 */
	public int getDay() { return _cal.get(Calendar.DAY_OF_WEEK); }
	public int getHour() { return _cal.get(Calendar.HOUR_OF_DAY); }
	public int getMinute() { return _cal.get(Calendar.MINUTE); }
	public double getTemperature() { return _temperature; }
	
	public String toString() {
		return "SwitchPoint: "+getDay()+" | "+getHour()+":"+getMinute()+" -> "+getTemperature();
	}
}
