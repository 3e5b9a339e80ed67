// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.List;

public interface IHouse {
	/** The devices of the house that belong to no room (the app exports them with room ID 0). */
	List<IDevice> getDevices();
}
