// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** A command for the thermostats of one room, turned into radiograms by the TransmissionRadiogramBuilder. */
public abstract class ClientCommand {

	private int roomId;

	protected ClientCommand() {
	}

	protected ClientCommand(int roomId) {
		this.roomId = roomId;
	}

	public int getRoomId() {
		return roomId;
	}

	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
}
