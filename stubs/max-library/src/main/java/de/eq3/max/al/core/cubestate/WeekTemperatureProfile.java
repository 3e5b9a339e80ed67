// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.ArrayList;
import java.util.List;

public class WeekTemperatureProfile implements IWeekTemperatureProfile {

	private List<IDayTemperatureProfile> dayTemperatureProfiles = new ArrayList<IDayTemperatureProfile>();

	public WeekTemperatureProfile() {
	}

	@Override
	public List<IDayTemperatureProfile> getDayTemperatureProfiles() {
		return dayTemperatureProfiles;
	}

	/** Keeps the list itself (callers fill it afterwards). */
	public void setDayTemperatureProfiles(List<IDayTemperatureProfile> dayTemperatureProfiles) {
		this.dayTemperatureProfiles = dayTemperatureProfiles;
	}

	@Override
	public IDayTemperatureProfile getDayTemperatureProfile(DayOfWeek day) {
		for (IDayTemperatureProfile p : dayTemperatureProfiles) {
			if (p.getDayOfWeek() == day) {
				return p;
			}
		}
		return null;
	}
}
