// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** Sets the room's window-open temperature. */
public class SetRoomWindowOpenTemperature extends AbstractRoomWithTemperatureClientCommand {

	public SetRoomWindowOpenTemperature(int roomId, double temperature) {
		super(roomId, temperature);
	}
}
