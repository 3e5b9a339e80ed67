// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.ArrayList;
import java.util.List;

/**
 * A mutable state the factory fills by setters and addRoom; getRooms hands out the live list, not
 * a copy.
 */
public class MaxCubeState implements IMaxCubeState {

	private IRawCubeState rawState;
	private String serialNumber;
	private int firmwareVersion;
	private final List<IRoom> rooms = new ArrayList<IRoom>();
	private IHouse house;

	public MaxCubeState() {
	}

	@Override
	public IRawCubeState getRawState() {
		return rawState;
	}

	public void setRawState(IRawCubeState rawState) {
		this.rawState = rawState;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	@Override
	public List<IRoom> getRooms() {
		return rooms;
	}

	public void addRoom(Room room) {
		rooms.add(room);
	}

	/** The house set by the state factory. */
	@Override
	public IHouse getHouse() {
		return house;
	}

	public void setHouse(IHouse house) {
		this.house = house;
	}
}
