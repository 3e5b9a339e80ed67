/*
 * Static helpers that create plain, warning and room-device badges, filling in the default repeat
 * and timeout where none is given.
 */
package org.teltezo.maxbuddy.ui.notifications;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;

public class NotificationFactory {
	public static NotificationBadge createSimpleBadge(String text) {
		return new NotificationBadge(text);
	}
	
	public static NotificationBadge createSimpleBadge(String text, int timeout) {
		return new NotificationBadge(text, NotificationBadge.DEFAULT_REPEAT, timeout);
	}
	
	/**
	 * The constructor expects repeat before timeout, so the two arguments swap places here.
	 */
	public static NotificationBadge createSimpleBadge(String text, int timeout, int repeat) {
		return new NotificationBadge(text, repeat, timeout);
	}
	
	public static NotificationBadge createWarning(String text) {
		return new WarningBadge(text);
	}
	
	public static NotificationBadge createWarning(String text, int repeat) {
		return new WarningBadge(text, repeat, NotificationBadge.DEFAULT_TIMEOUT);
	}
	
	public static NotificationBadge createBatteryWarningBadge(IRoom room, IDevice device) {
		return new BatteryWarningBadge(room, device);
	}
	
	public static NotificationBadge createRadioWarningBadge(IRoom room, IDevice device) {
		return new RadioWarningBadge(room, device);
	}
}
