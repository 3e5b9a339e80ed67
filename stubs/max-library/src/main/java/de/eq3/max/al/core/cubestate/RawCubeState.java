// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

public class RawCubeState implements IRawCubeState {

	private final String header;
	private final String deviceList;

	public RawCubeState(String header, String deviceList) {
		this.header = header;
		this.deviceList = deviceList;
	}

	@Override
	public String getHeader() {
		return header;
	}

	@Override
	public String getDeviceList() {
		return deviceList;
	}
}
