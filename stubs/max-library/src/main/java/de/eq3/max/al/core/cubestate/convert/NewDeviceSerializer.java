// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate.convert;

/** Handed to the state factory; devices newly taught in to the cube are not read by this stand-in. */
public class NewDeviceSerializer {

	public NewDeviceSerializer() {
	}
}
