// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** Whether the cube reaches the device over the air. */
public enum RadioState {
	Ok, LinkError
}
