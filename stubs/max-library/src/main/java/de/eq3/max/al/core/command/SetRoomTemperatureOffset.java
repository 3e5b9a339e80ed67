// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

import java.util.List;

/** Sets the temperature offset of the given thermostats of a room. */
public class SetRoomTemperatureOffset extends ClientCommand {

	private final double offset;
	private final List<Integer> deviceRadioAddresses;

	public SetRoomTemperatureOffset(int roomId, double offset, List<Integer> deviceRadioAddresses) {
		super(roomId);
		this.offset = offset;
		this.deviceRadioAddresses = deviceRadioAddresses;
	}

	public double getOffset() {
		return offset;
	}

	public List<Integer> getDeviceRadioAddresses() {
		return deviceRadioAddresses;
	}
}
