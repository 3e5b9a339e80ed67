// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** The room holds the temperature until changed. */
public class SetRoomPermanentMode extends AbstractRoomWithTemperatureClientCommand {

	public SetRoomPermanentMode(int roomId, double temperature) {
		super(roomId, temperature);
	}
}
