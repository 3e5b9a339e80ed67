/*
 * Warning badge reporting a nearly empty battery, its text naming the room and then the device.
 */
package org.teltezo.maxbuddy.ui.notifications;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class BatteryWarningBadge extends RoomDeviceWarningBadge {
	BatteryWarningBadge(IRoom room, IDevice device) {
		super("Batterie fast leer: " + room.getName() + ", " + device.getName(), room, device);
	}
}
