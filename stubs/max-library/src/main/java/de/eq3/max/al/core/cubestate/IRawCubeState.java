// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** The cube's lines a state was built from. */
public interface IRawCubeState {
	/** The hello line without its "H:" prefix. */
	String getHeader();

	/** The base64 device list of the "L:" line. */
	String getDeviceList();
}
