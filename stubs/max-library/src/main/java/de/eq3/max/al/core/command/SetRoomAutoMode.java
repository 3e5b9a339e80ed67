// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

/** The room follows its week program. */
public class SetRoomAutoMode extends ClientCommand {

	public SetRoomAutoMode(int roomId) {
		super(roomId);
	}
}
