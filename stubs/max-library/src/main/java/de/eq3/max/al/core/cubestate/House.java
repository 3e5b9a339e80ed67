// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core.cubestate;

import java.util.ArrayList;
import java.util.List;

public class House implements IHouse {

	private final List<IDevice> devices = new ArrayList<IDevice>();

	@Override
	public List<IDevice> getDevices() {
		return devices;
	}
}
