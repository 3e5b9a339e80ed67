// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds one weekday's switch points; lookups sort a copy by stop minutes and return the first
 * ending after the hour starts, else the last, or null when empty.
 */
public class DayTemperatureProfile implements IDayTemperatureProfile {

	private final DayOfWeek dayOfWeek;
	private List<ITemperatureProfileSwitchPoint> switchPoints = new ArrayList<ITemperatureProfileSwitchPoint>();

	public DayTemperatureProfile(DayOfWeek dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	@Override
	public DayOfWeek getDayOfWeek() {
		return dayOfWeek;
	}

	@Override
	public List<ITemperatureProfileSwitchPoint> getSwitchPoints() {
		return switchPoints;
	}

	/** Keeps the list itself (callers fill it afterwards). */
	public void setSwitchPoints(List<ITemperatureProfileSwitchPoint> switchPoints) {
		this.switchPoints = switchPoints;
	}

	@Override
	public List<ITemperatureProfileSwitchPoint> getSwitchPointsNormalized() {
		List<ITemperatureProfileSwitchPoint> sorted = new ArrayList<ITemperatureProfileSwitchPoint>(switchPoints);
		sorted.sort(Comparator.comparingInt(TemperatureProfileSwitchPoint::stopMinutes));
		return sorted;
	}

	@Override
	public ITemperatureProfileSwitchPoint switchPointAt(int hourOfDay) {
		List<ITemperatureProfileSwitchPoint> sorted = getSwitchPointsNormalized();
		for (ITemperatureProfileSwitchPoint p : sorted) {
			if (TemperatureProfileSwitchPoint.stopMinutes(p) > hourOfDay * 60) {
				return p;
			}
		}
		return sorted.isEmpty() ? null : sorted.get(sorted.size() - 1);
	}
}
