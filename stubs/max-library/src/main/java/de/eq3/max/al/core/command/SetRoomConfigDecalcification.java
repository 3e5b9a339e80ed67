// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

import de.eq3.max.al.core.cubestate.DayOfWeek;

/** Sets the weekday and hour of the room's valve decalcification run. */
public class SetRoomConfigDecalcification extends ClientCommand {

	private final DayOfWeek day;
	private final int hour;

	public SetRoomConfigDecalcification(int roomId, DayOfWeek day, int hour) {
		super(roomId);
		this.day = day;
		this.hour = hour;
	}

	public DayOfWeek getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}
}
