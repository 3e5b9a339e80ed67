// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.local;

/** Held by the controller; the connection's callers run their own reconnect checks. */
public class ConnectionWatchDog {

	public ConnectionWatchDog() {
	}
}
