// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** The room holds the temperature until the week program's next switch point. */
public class SetRoomAutoModeWithTemperature extends AbstractRoomWithTemperatureClientCommand {

	public SetRoomAutoModeWithTemperature(int roomId, double temperature) {
		super(roomId, temperature);
	}
}
