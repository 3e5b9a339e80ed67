// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.convert;

import de.eq3.max.al.core.cubestate.MaxCubeState;

/** Reads serial number and firmware from the cube's hello line. */
public class CubeConfigurationSerializer {

	public CubeConfigurationSerializer() {
	}

	/** @param header the hello line without "H:": serial,rf,firmware(hex4),... */
	public void deserialize(String header, MaxCubeState state) {
		String[] fields = header.split(",");
		state.setSerialNumber(fields[0]);
		state.setFirmwareVersion(Integer.parseInt(fields[2], 16));
	}
}
