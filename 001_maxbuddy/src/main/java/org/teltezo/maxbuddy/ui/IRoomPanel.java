/*
 * Lets callers refresh a room panel and get the room it shows.
 */
package org.teltezo.maxbuddy.ui;

import de.eq3.max.al.core.cubestate.IRoom;

public interface IRoomPanel {

	void refresh();

	IRoom getRoom();

}
