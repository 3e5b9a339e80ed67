// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.List;

public interface IDayTemperatureProfile {
	DayOfWeek getDayOfWeek();

	List<ITemperatureProfileSwitchPoint> getSwitchPoints();

	/** The switch points ordered by stop time, the one ending the day last. */
	List<ITemperatureProfileSwitchPoint> getSwitchPointsNormalized();

	/** The switch point in effect at the start of the given hour. */
	ITemperatureProfileSwitchPoint switchPointAt(int hourOfDay);
}
