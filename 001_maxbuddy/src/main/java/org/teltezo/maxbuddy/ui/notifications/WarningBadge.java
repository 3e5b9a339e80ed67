/*
 * Notification badge that shows the small warning icon beside its text, with default or given
 * repeat and timeout.
 */
package org.teltezo.maxbuddy.ui.notifications;

import org.teltezo.maxbuddy.Icons;

public class WarningBadge extends NotificationBadge {
	WarningBadge(String text, int repeatCounter, int timeoutValue) {
		super(text, Icons.WARN_SMALL, repeatCounter, timeoutValue);
	}
	
	WarningBadge(String text) {
		super(text, Icons.WARN_SMALL);
	}
}
