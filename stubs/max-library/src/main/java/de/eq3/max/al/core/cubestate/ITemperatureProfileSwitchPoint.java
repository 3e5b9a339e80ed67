// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.Calendar;

/** A temperature that applies until the stop time of day (00:00 = end of day). */
public interface ITemperatureProfileSwitchPoint {
	Calendar getStop();

	void setStop(Calendar stop);

	Temperature getTemperature();

	void setTemperature(Temperature temperature);
}
