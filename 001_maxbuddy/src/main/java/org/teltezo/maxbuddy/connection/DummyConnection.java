/*
 * Stands in for a real cube connection. connect builds a fixed in-memory state with one room
 * holding a heating thermostat and a shutter contact, and getLastState returns that state. Every
 * other query returns a constant such as false, null or 0, execute ignores commands, and close
 * only cancels the inherited ticking clock.
 */
package org.teltezo.maxbuddy.connection;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.Device;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.MaxCubeState;
import de.eq3.max.al.core.cubestate.Room;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Mock connection to use for tests and dry runs.
 * 
 */
public class DummyConnection extends BuddyConnection {
	
	/**
	 * Null until connect has run, so getLastState returns null before that.
	 */
	private IMaxCubeState _state;

	@Override
	public void connect() throws IOException {
		// Setup a faked room
		Room room = new Room();
		room.setName("Wohnzimmer");
			Device device = new Device();
			device.setRadioAddress(123456);
			device.setDeviceType(DeviceType.HeatingThermostat);
			room.addDevice(device);
			Device device2 = new Device();
			device2.setRadioAddress(991821);
			device2.setDeviceType(DeviceType.ShutterContact);
			room.addDevice(device2);
		MaxCubeState state = new MaxCubeState();
		state.setSerialNumber("DO_NOT_TRACK");
		state.addRoom(room);
		_state = state;
	}

	@Override
	public boolean isDisconnectPending() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public IMaxCubeState getLastState() {
		return _state;
	}

	@Override
	public String getHostname() {
		return null;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public IMaxCubeState refresh() {
		// Unlike getLastState, refresh does not return the faked state.
		return null;
	}

	@Override
	public void execute(ClientCommand cmd) {
		/* You get nothing */
	}

	@Override
	public void close() {
		/* You get nothing */
		_clock.cancel();
	}

	@Override
	public boolean isLastConnectOlderThan(long time, TimeUnit unit) {
		return false;
	}

	@Override
	public int getDutyCycle() {
		return 0;
	}
}
