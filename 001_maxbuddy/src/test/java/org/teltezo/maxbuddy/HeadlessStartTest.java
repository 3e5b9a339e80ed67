/*
 * Starts the program headless in a child JVM whose main method does the launcher's part,
 * connecting to a CubeServer on a free port. The test checks that an enabled script written to the
 * script folder switches the bedroom radiator to MANUAL. A second start then points at a port
 * where nothing listens, and that process must end on its own within 60 seconds.
 */
package org.teltezo.maxbuddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.launcher.Prerequisites;

import stubs.cube.CubeServer;
import stubs.cube.House;

/** MAXBuddy.run as the launcher hands on to it with -headless, each start in a JVM of its own. */
class HeadlessStartTest {

	static {
		TestHome.init();
	}

	/** The launcher's part of a headless, portable start, without the library download. */
	public static void main(String[] args) {
		// These are set before Prerequisites.config and MAXBuddy.run, the same flags a portable,
		// headless launch would carry.
		Launcher.PARAMETERS.setProperty("isportable", "true");
		Launcher.PARAMETERS.setProperty("isheadless", "true");
		Prerequisites.config();
		MAXBuddy.run(args);
	}

	private static Process start(String address) throws IOException {
		// The child runs this class's main with the same java binary and class path. inheritIO
		// sends its output to the test's console.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), HeadlessStartTest.class.getName(), "-headless", "-connect", address)
				.inheritIO().start();
	}

	@Test
	void connectsAndRunsTheScheduledScriptsAndEndsWithoutACube() throws Exception {
		CubeServer cube = TestHome.startSampleCube();
		File script = new File(Launcher.SCRIPT_DIR, "heat.js");
		FileUtils.writeStringToFile(script, "function getInfo( info ) { info.name = 'Heizen'; }\n"
				+ "function run() { util.setRoomMode( util.getRoomID( 'schlafzimmer' ), 'MANUAL', 'EIN' ); }",
				StandardCharsets.UTF_8);
		// The enabled flag is flushed to disk before the child starts, since the child reads the
		// settings in its own JVM.
		Settings.putBoolean(Settings.SCRIPT_ENABLED_PREFIX + script.getName(), true);
		Settings.flush();
		Process p = start("127.0.0.1:" + cube.port());
		try {
			House.Device radiator = cube.house().device(0x0a1b06); // Schlafzimmer's
			// Polls up to 300 times at 100 ms, about 30 seconds, for the script's command to reach
			// the device.
			for (int i = 0; i < 300 && radiator.mode != House.MANUAL; i++) {
				Thread.sleep(100);
			}
			assertEquals(House.MANUAL, radiator.mode);
		} finally {
			// The finally block kills the child, deletes the script and disables it again, so
			// later runs do not pick it up.
			p.destroyForcibly().waitFor();
			script.delete();
			Settings.putBoolean(Settings.SCRIPT_ENABLED_PREFIX + script.getName(), false);
			Settings.flush();
			cube.stop();
		}

		int closed;
		// Binding port 0 and closing the socket at once yields a port with nothing listening on
		// it, so the second start finds no cube there.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		p = start("127.0.0.1:" + closed);
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
	}
}
