/*
 * Declares one operation: applying an Order to a room's temperature.
 */
package org.teltezo.maxbuddy;

import de.eq3.max.al.core.cubestate.IRoom;

import org.teltezo.maxbuddy.connection.Order;

public interface ICommandExecutor {

	void changeRoomTemp(IRoom room, Order order);

}
