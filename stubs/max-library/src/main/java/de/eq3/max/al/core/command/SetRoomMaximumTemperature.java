// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** Sets the room's maximum temperature. */
public class SetRoomMaximumTemperature extends AbstractRoomWithTemperatureClientCommand {

	public SetRoomMaximumTemperature(int roomId, double temperature) {
		super(roomId, temperature);
	}
}
