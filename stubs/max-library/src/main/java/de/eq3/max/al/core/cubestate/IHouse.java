// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.List;

public interface IHouse {
	/** All devices of the house, those without a room included. */
	List<IDevice> getDevices();
}
