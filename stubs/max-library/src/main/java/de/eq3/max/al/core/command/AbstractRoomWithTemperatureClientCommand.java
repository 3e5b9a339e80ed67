// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** A room command carrying one temperature. */
public abstract class AbstractRoomWithTemperatureClientCommand extends ClientCommand {

	private final double temperature;

	protected AbstractRoomWithTemperatureClientCommand(int roomId, double temperature) {
		super(roomId);
		this.temperature = temperature;
	}

	public double getTemperature() {
		return temperature;
	}
}
