// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.List;

public interface IWeekTemperatureProfile {
	List<IDayTemperatureProfile> getDayTemperatureProfiles();

	IDayTemperatureProfile getDayTemperatureProfile(DayOfWeek day);
}
