/*
 * Stores the requested cube address in Settings, then builds a LiveCubeConnection and connects it,
 * returning the open connection to the caller.
 */
package org.teltezo.maxbuddy;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.LiveCubeConnection;

public class ConnectionUtil {

	public static final Log log = LogFactory.getLog(ConnectionUtil.class);

	public static BuddyConnection connectCube(String ip, int port)
			throws IOException {
		// Connection einrichten
		Settings.put("connect.lastip", ip);
		Settings.putInt("connect.lastport", port);
		// Flushed before any connection attempt, so the address is written even if connecting then
		// throws.
		Settings.flush();

		final BuddyConnection connection;

		// Any Throwable from construction is logged and rewrapped as IOException; failures from
		// connect() propagate unchanged.
		try {
			connection = new LiveCubeConnection(ip, port);
		} catch (Throwable t) {
			log.error("Error preparing connection: " + t.getMessage(), t);
			throw new IOException("Preparation error", t);
		}

		connection.connect();
		return connection;
	}

}
