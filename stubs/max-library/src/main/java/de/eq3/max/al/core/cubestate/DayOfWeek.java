// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.Calendar;

/** Weekdays in the cube's numbering (0 = Saturday ... 6 = Friday). */
public enum DayOfWeek {
	Saturday(Calendar.SATURDAY), Sunday(Calendar.SUNDAY), Monday(Calendar.MONDAY), Tuesday(Calendar.TUESDAY),
	Wednesday(Calendar.WEDNESDAY), Thursday(Calendar.THURSDAY), Friday(Calendar.FRIDAY);

	private final int calendarDay;

	DayOfWeek(int calendarDay) {
		this.calendarDay = calendarDay;
	}

	public int getValue() {
		return ordinal();
	}

	public static DayOfWeek fromValue(int value) {
		return values()[value];
	}

	/** A calendar of the current week on this weekday. */
	public Calendar getCalendar() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, calendarDay);
		return c;
	}
}
