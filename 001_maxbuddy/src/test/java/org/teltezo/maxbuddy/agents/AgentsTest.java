/*
 * Runs the export and observer tasks against a CubeServer holding the sample house and checks
 * their effects. These are: the CSV file and a program launched after it, the form an HTTP
 * receiver logs, the status from a local HttpServer, the HTTP settings panel's error path, the
 * pump room's setpoint, and the relays of an EthRly board. Each test starts from SampleCube's
 * fresh cube with a connection that is connected and refreshed. Settings are written through
 * Settings directly before each task runs.
 */
package org.teltezo.maxbuddy.agents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.teltezo.maxbuddy.Windows.await;
import static org.teltezo.maxbuddy.Windows.field;

import com.csvreader.CsvReader;
import com.sun.net.httpserver.HttpServer;

import de.eq3.max.al.core.cubestate.RoomControlMode;

import java.awt.EventQueue;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.SampleCube;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.settings.SettingsWindowBuilder;

import stubs.ethrly.EthRlyBoard;
import stubs.httpreceiver.HttpReceiver;

/** Each task's runAgent against the cube stand-in (sample house) and the task's own stand-in (the panel test needs a display). */
class AgentsTest extends SampleCube {

	@TempDir
	Path dir;

	@BeforeEach
	void connect() throws Exception {
		// refresh after connect gives the tasks the current valve positions and temperatures.
		connection.connect();
		connection.refresh();
	}

	/**
	 * Sets the valve percentage the cube reports for the device with this radio address; the
	 * connection sees it after the next refresh.
	 */
	private void valve(int rf, int percent) {
		cube.house().device(rf).valve = percent;
	}

	@Test
	void fileExportWritesHeaderOncePerLayoutAndOneRowPerRunThenLaunchesTheProgram() throws Exception {
		Path csv = dir.resolve("export.csv"), seen = dir.resolve("seen.txt"), program = dir.resolve("after.sh");
		// The script writes its first argument to seen.txt, so the test can check which path the
		// export hands to the launched program.
		Files.writeString(program, "#!/bin/sh\necho \"$1\" > " + seen + "\n");
		program.toFile().setExecutable(true);
		Settings.put("export.file", csv.toString());
		Settings.putBoolean("export.launch.enable", false);
		FileExport export = new FileExport();

		// The first run has launching switched off, so it only writes the header and one row. The
		// second run also launches the script.
		export.runAgent(connection);
		Settings.putBoolean("export.launch.enable", true);
		Settings.put("export.launch.file", program.toString());
		export.runAgent(connection);
		// Dropping a device and reconnecting changes the column set, so the third run must write a
		// new header line before its row.
		cube.house().devices.removeIf(d -> d.name.equals("Kellerfenster")); // fewer columns from the next connect on
		connection.close();
		connection.connect();
		export.runAgent(connection);

		// The expected file is a header, two rows, a second header and one more row, with nothing
		// after.
		CsvReader reader = new CsvReader(csv.toString(), ';', StandardCharsets.ISO_8859_1);
		reader.readHeaders();
		assertEquals("Date;Time;Cube.Serial;Cube.Firmware", String.join(";", List.of(reader.getHeaders()).subList(0, 4)));
		assertTrue(reader.readRecord());
		assertEquals("KEQ0523864", reader.get("Cube.Serial"));
		assertEquals("Bad", reader.get("Room.3.Name"));
		assertEquals("Heizkörper Bad", reader.get("Device.KEQ0648018.Name"));
		assertEquals("3", reader.get("Device.KEQ0648018.RoomID"));
		assertEquals("62", reader.get("Device.KEQ0648018.ValvePos"));
		assertEquals("20.6", reader.get("Device.KEQ0648018.Temperature"));
		assertTrue(reader.readRecord());
		assertTrue(reader.readRecord());
		assertEquals("Date", reader.get(0), "the changed columns get a header row of their own");
		assertFalse(List.of(reader.getValues()).contains("Device.KEQ0533109.Name"));
		assertTrue(reader.readRecord());
		assertFalse(reader.readRecord());
		reader.close();
		// The launch does not block the export: the test waits up to 5 seconds for seen.txt, then
		// 200 ms more so the echo has finished writing.
		for (int i = 0; i < 50 && !Files.exists(seen); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		assertEquals(csv.toString(), Files.readString(seen).trim());
	}

	@Test
	void httpExportPostsTheColumnsAsAForm() throws Exception {
		Path log = dir.resolve("forms.log");
		try (HttpReceiver receiver = new HttpReceiver(0, log)) {
			Settings.put("export.push.url", "http://127.0.0.1:" + receiver.getPort() + "/maxbuddy");
			new HTTPExport().runAgent(connection);
		}

		// One POST gives one logged line. Parsing it as a form in ISO-8859-1 is what makes the
		// umlaut in "Heizkörper Bad" compare equal.
		List<String> lines = Files.readAllLines(log, StandardCharsets.ISO_8859_1);
		assertEquals(1, lines.size());
		Map<String, String> form = new HashMap<String, String>();
		for (NameValuePair p : URLEncodedUtils.parse(lines.get(0), StandardCharsets.ISO_8859_1))
			form.put(p.getName(), p.getValue());
		assertEquals("KEQ0523864", form.get("Cube.Serial"));
		assertEquals("Wohnzimmer", form.get("Room.1.Name"));
		assertEquals("Heizkörper Bad", form.get("Device.KEQ0648018.Name"));
		assertEquals("62", form.get("Device.KEQ0648018.ValvePos"));
	}

	@Test
	void httpExportTakesAnAnswerWithoutBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A length of -1 sends the 204 with no body at all; runPush must still return the
			// status.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		try {
			assertEquals(204, new HTTPExport().runPush(connection, "http://127.0.0.1:" + server.getAddress().getPort() + "/").getStatusCode());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void httpExportTestWithoutAddressShowsTheErrorAndFreesTheButton() throws Exception {
		HTTPExportConfigPanel panel = new HTTPExportConfigPanel(new SettingsWindowBuilder(connection));
		// field reads the panel's private components by name, so renaming them in the panel breaks
		// this test.
		JButton button = (JButton) field(panel, "btnURLExport");
		EventQueue.invokeAndWait(() -> {
			((JTextField) field(panel, "txtExportURL")).setText("");
			button.doClick();
		});
		JOptionPane message = await(JOptionPane.class, p -> true);
		assertTrue(message.getMessage().toString().startsWith("Test fehlgeschlagen"));
		EventQueue.invokeAndWait(SwingUtilities.getWindowAncestor(message)::dispose);
		// After the dialog is disposed, the button must be enabled again; this is checked on the
		// event thread, after the panel's own event handling.
		EventQueue.invokeAndWait(() -> assertTrue(button.isEnabled()));
	}

	@Test
	void valveObserverSwitchesThePumpRoomFromTheOtherRoomsValves() throws Exception {
		// pump room: the bath (its own valve 62 does not count); living room valves 35 and 30
		Settings.putInt("export.pumproom.roomid", 3);
		Settings.putInt("export.pumproom.valveStart", 35);
		ValveObserver observer = new ValveObserver();

		// The first run switches the pump room on: the bath is set to 30.5, permanently.
		observer.runAgent(connection);
		connection.refresh();
		assertEquals(30.5, room(3).getSetPointTemperature());
		assertEquals(RoomControlMode.Permanently, room(3).getControlMode());
		// An unchanged duty cycle shows that the second run sent nothing to the cube.
		int dutyCycle = cube.house().dutyCycle;
		observer.runAgent(connection);
		assertEquals(dutyCycle, cube.house().dutyCycle, "already on: no command");

		// With this valve at 34, the other rooms' valves stay below valveStart, so the next run
		// switches the bath off to 4.5.
		valve(0x0a1b01, 34);
		connection.refresh();
		observer.runAgent(connection);
		connection.refresh();
		assertEquals(4.5, room(3).getSetPointTemperature());
	}

	@Test
	void relayIsToggledOnlyWhenItsStateMustChange() throws Exception {
		try (EthRlyBoard board = new EthRlyBoard(0, "admin", "geheim", 12)) {
			Settings.put("export.ethrly.address", "127.0.0.1:" + board.getPort());
			Settings.put("export.ethrly.username", "admin");
			// The password is stored encoded with Utils.encodePW, while the board expects the
			// plain "geheim". This only passes if the observer decodes it before logging in.
			Settings.put("export.ethrly.password", Utils.encodePW("geheim"));
			Settings.putBoolean("export.ethrly.relais1", true);
			// The highest valve, 62, is above 60, so relay 1 switches on during the first run.
			Settings.putInt("export.ethrly.relais1.start", 60);
			Settings.putInt("export.ethrly.relais1.stop", 30);
			// relay 2: the highest valve (62) is not above start and some are above stop
			Settings.putBoolean("export.ethrly.relais2", true);
			Settings.putInt("export.ethrly.relais2.start", 62);
			Settings.putInt("export.ethrly.relais2.stop", 10);
			// Relay 2 starts switched on and must stay on.
			board.set(2, true);
			ETHRLYObserver observer = new ETHRLYObserver();

			observer.runAgent(connection);
			assertTrue(board.isOn(1));
			assertTrue(board.isOn(2));
			observer.runAgent(connection);
			assertTrue(board.isOn(1), "already on: not toggled");
			// Switched off by hand while the valves lie between its stop and start, relay 2 is
			// left off. Only crossing a threshold changes it.
			board.set(2, false);
			observer.runAgent(connection);
			assertFalse(board.isOn(2), "between stop and start: left alone");

			board.set(2, true);
			// With these valves lowered to 10, no valve is above either stop value, so both relays
			// are switched off.
			valve(0x0a1b01, 10);
			valve(0x0a1b02, 10);
			valve(0x0a1b08, 10);
			connection.refresh();
			observer.runAgent(connection);
			assertFalse(board.isOn(1));
			assertFalse(board.isOn(2));
		}
	}
}
