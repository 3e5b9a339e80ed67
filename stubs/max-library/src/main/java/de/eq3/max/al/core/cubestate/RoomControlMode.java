// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** A room's control mode; the ordinal is the cube's mode number. */
public enum RoomControlMode {
	Auto, Permanently, Temporary, Boost
}
