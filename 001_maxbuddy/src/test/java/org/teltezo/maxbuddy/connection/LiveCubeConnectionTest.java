/*
 * Exercises LiveCubeConnection against a CubeServer holding the sample house. It covers rooms,
 * setpoints, valve and temperature readings and cube time after connect and refresh, readings
 * above 25.5, a firmware outside the allowed range, a closed connection's connect task, and a
 * command that is waiting while connect runs. Each test gets a fresh cube and a connection that is
 * not yet connected.
 */
package org.teltezo.maxbuddy.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RoomControlMode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.teltezo.maxbuddy.SampleCube;

/** LiveCubeConnection through the MAX! library stand-in against the cube stand-in with the sample house. */
class LiveCubeConnectionTest extends SampleCube {

	private IDevice device(IRoom room, String name) {
		// Throws NoSuchElementException when the room has no device of that name, which fails the
		// test.
		return room.getDevices().stream().filter(d -> d.getName().equals(name)).findFirst().get();
	}

	@Test
	void connectAndRefreshReadTheHouse() throws Exception {
		connection.connect();
		connection.refresh();

		assertEquals(List.of("Wohnzimmer", "Schlafzimmer", "Bad"),
				connection.getLastState().getRooms().stream().map(IRoom::getName).collect(Collectors.toList()));
		assertEquals(23.0, room(3).getSetPointTemperature());
		assertEquals(RoomControlMode.Permanently, room(3).getControlMode());
		// The living room's setpoint must equal the setpoint the cube holds for this device.
		assertEquals(cube.house().device(0x0a1b03).setpoint, room(1).getSetPointTemperature());
		AdvancedHeatingDeviceState bath = (AdvancedHeatingDeviceState) device(room(3), "Heizkörper Bad").getState();
		assertEquals(62, bath.getValvePosition());
		assertEquals(20.6, bath.getMeasuredTemperature(), 1e-9);
		// the room's wall thermostat keeps the radiator reading free of its -0.5 offset
		assertEquals(21.3, ((AdvancedHeatingDeviceState) device(room(1), "Heizkörper Fenster").getState())
				.getMeasuredTemperature(), 1e-9);
		assertEquals(21.4, ((AdvancedWallThermostatDeviceState) device(room(1), "Wandthermostat").getState())
				.getTemperature(), 1e-9);
		// Devices assigned to no room are listed on the house itself; the sample house has exactly
		// one.
		assertEquals(List.of("Kellerfenster"), connection.getLastState().getHouse().getDevices().stream().map(IDevice::getName).collect(Collectors.toList()));
		// The difference between the cube's clock and the cube time read through the connection
		// may be up to one minute, which covers a minute boundary between the two reads.
		long skew = ChronoUnit.MINUTES.between(cube.house().now(),
				LocalDateTime.ofInstant(connection.getCubeTime().toInstant(), ZoneId.systemDefault()));
		assertEquals(0, skew, 1);
	}

	@Test
	void readingsAbove25_5KeepTheirHighBit() throws Exception {
		// 26.0 and 26.3 lie above 25.5, so both readings depend on the high bit the test name
		// refers to.
		cube.house().devices.stream().filter(d -> d.name.equals("Wandthermostat")).findFirst().get().measured = 26.0;
		cube.house().devices.stream().filter(d -> d.name.equals("Heizkörper Bad")).findFirst().get().measured = 26.3;
		connection.connect();
		connection.refresh();

		assertEquals(26.0, ((AdvancedWallThermostatDeviceState) device(room(1), "Wandthermostat").getState())
				.getTemperature(), 1e-9);
		assertEquals(26.3, ((AdvancedHeatingDeviceState) device(room(3), "Heizkörper Bad").getState())
				.getMeasuredTemperature(), 1e-9);
	}

	@Test
	void cubeFirmwareOutsideTheAllowedRangeFailsConnect() {
		cube.house().firmware = 0x0100; // 256 < 270

		assertThrows(IOException.class, connection::connect);
		// After a failed connect, isConnected must report false.
		assertEquals(false, connection.isConnected());
	}

	@Test
	void closedConnectionStaysClosedWhenItsConnectTaskRunsOnce() throws Exception {
		connection.connect();
		// createConnectTask is private. Reflection gets the task the auto mode would schedule, so
		// the test can run it after close.
		Method create = LiveCubeConnection.class.getDeclaredMethod("createConnectTask");
		create.setAccessible(true);
		TimerTask connectTask = (TimerTask) create.invoke(connection); // as scheduled in auto mode

		connection.close();
		connectTask.run(); // its next run, still scheduled
		// A connect task that runs after close must not reconnect.
		assertFalse(connection.isConnected());
	}

	@Test
	void commandWaitingForTheCubeLetsTheReconnectThrough() throws Exception {
		// as after the periodic disconnect: a script's command waits until the connect task is through
		Thread command = new Thread(() -> connection.execute(new SetRoomPermanentMode(2, 30.5)));
		// The command thread starts before any connect; the 300 ms sleep lets it reach the point
		// where it waits for the cube.
		command.start();
		Thread.sleep(300);

		// connect must finish within 10 seconds while the command is still waiting, so the waiting
		// command must not block the connect.
		assertTimeoutPreemptively(Duration.ofSeconds(10), connection::connect);
		command.join(10000);
		// Once joined, the bedroom radiator (room 2) holding 30.5 shows that the waiting command
		// went through after the connect.
		assertEquals(30.5, cube.house().device(0x0a1b06).setpoint);
	}
}
