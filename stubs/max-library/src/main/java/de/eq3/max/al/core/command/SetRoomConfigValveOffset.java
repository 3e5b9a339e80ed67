// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.command;

import java.util.List;

/** Sets the valve offset and maximum valve opening (percent) of a room's thermostats. */
public class SetRoomConfigValveOffset extends ClientCommand {

	private final int valveOffset;
	private final int valveMax;
	private final List<Integer> deviceRadioAddresses;

	public SetRoomConfigValveOffset(int roomId, int valveOffset, int valveMax, List<Integer> deviceRadioAddresses) {
		super(roomId);
		this.valveOffset = valveOffset;
		this.valveMax = valveMax;
		this.deviceRadioAddresses = deviceRadioAddresses;
	}

	public int getValveOffset() {
		return valveOffset;
	}

	public int getValveMax() {
		return valveMax;
	}

	public List<Integer> getDeviceRadioAddresses() {
		return deviceRadioAddresses;
	}
}
