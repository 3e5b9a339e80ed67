// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** Sets the room's boost duration (minutes) and boost valve opening (percent). */
public class SetRoomConfigBoost extends ClientCommand {

	private final int duration;
	private final int valve;

	public SetRoomConfigBoost(int roomId, int duration, int valve) {
		super(roomId);
		this.duration = duration;
		this.valve = valve;
	}

	public int getDuration() {
		return duration;
	}

	public int getValve() {
		return valve;
	}
}
