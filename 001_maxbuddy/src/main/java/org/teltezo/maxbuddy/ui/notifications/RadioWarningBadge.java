/*
 * Warning badge reporting disturbed radio reception, its text naming the room and then the device.
 */
package org.teltezo.maxbuddy.ui.notifications;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class RadioWarningBadge extends RoomDeviceWarningBadge {
	RadioWarningBadge(IRoom room, IDevice device) {
		super("Funkempfang gestört: " + room.getName() + ", " +  device.getName(), room, device);
	}
}
