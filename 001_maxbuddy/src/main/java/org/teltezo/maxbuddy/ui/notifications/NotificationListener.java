/*
 * Callback interface told when a badge is added to or removed from a notification queue.
 */
package org.teltezo.maxbuddy.ui.notifications;

import java.util.EventListener;

public interface NotificationListener extends EventListener {
	void badgeAdded(NotificationBadge badge);
	void badgeRemoved(NotificationBadge badge);
}
