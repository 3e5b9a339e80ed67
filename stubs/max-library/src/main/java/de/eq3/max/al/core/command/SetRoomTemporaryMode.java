// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

import java.util.Date;

/** The room holds the temperature until the given date, then returns to its week program. */
public class SetRoomTemporaryMode extends AbstractRoomWithTemperatureClientCommand {

	private final Date date;

	public SetRoomTemporaryMode(int roomId, double temperature, Date date) {
		super(roomId, temperature);
		this.date = date;
	}

	public Date getDate() {
		return date;
	}
}
