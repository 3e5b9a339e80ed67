// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** Sets the room's eco temperature. */
public class SetRoomEcoTemperature extends AbstractRoomWithTemperatureClientCommand {

	public SetRoomEcoTemperature(int roomId, double temperature) {
		super(roomId, temperature);
	}
}
