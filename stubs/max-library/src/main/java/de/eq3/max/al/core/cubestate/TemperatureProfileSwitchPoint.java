// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.Calendar;

public class TemperatureProfileSwitchPoint implements ITemperatureProfileSwitchPoint {

	private Calendar stop;
	private Temperature temperature;

	public TemperatureProfileSwitchPoint() {
	}

	@Override
	public Calendar getStop() {
		return stop;
	}

	@Override
	public void setStop(Calendar stop) {
		this.stop = stop;
	}

	@Override
	public Temperature getTemperature() {
		return temperature;
	}

	@Override
	public void setTemperature(Temperature temperature) {
		this.temperature = temperature;
	}

	/** Minutes since midnight of the stop, 00:00 counted as 1440 (end of day). */
	public static int stopMinutes(ITemperatureProfileSwitchPoint point) {
		int minutes = point.getStop().get(Calendar.HOUR_OF_DAY) * 60 + point.getStop().get(Calendar.MINUTE);
		return minutes == 0 ? 1440 : minutes;
	}
}
