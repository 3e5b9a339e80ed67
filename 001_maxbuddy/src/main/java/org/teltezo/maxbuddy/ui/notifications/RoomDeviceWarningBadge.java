/*
 * Warning badge with default repeat and timeout that also carries the room and device it concerns,
 * read back through the getters.
 */
package org.teltezo.maxbuddy.ui.notifications;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class RoomDeviceWarningBadge extends WarningBadge {
	protected final IRoom _room;
	protected final IDevice _device;
	
	RoomDeviceWarningBadge(String text, IRoom room, IDevice device) {
		super(text);
		_room = room;
		_device = device;
	}
	
	public IDevice getDevice() {
		return _device;
	}

	public IRoom getRoom() {
		return _room;
	}
}
