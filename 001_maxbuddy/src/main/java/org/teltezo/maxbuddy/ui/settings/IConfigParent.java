package org.teltezo.maxbuddy.ui.settings;

import org.teltezo.maxbuddy.connection.BuddyConnection;

/**
 * Owner of configuration panels, giving them the cube connection and a way to ask for a refresh.
 */
public interface IConfigParent
{
	/**
	 * Will request a reload of the configuration.
	 */
	void requestRefresh();

	BuddyConnection getConnection();
}
