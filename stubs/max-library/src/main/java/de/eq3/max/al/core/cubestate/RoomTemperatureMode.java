// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

/** Which of the room's configured temperatures the set point equals. */
public enum RoomTemperatureMode {
	Comfort, Eco, WindowOpen, Other
}
