package org.teltezo.maxbuddy.proximity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.TestHome;

import stubs.fritzbox.FritzBox;

class FritzBoxProximitySensorTest {

	static {
		TestHome.init();
	}

	@Test
	void activityNeedsSignalAndSpeedAndTheRightPassword(@TempDir Path dir) throws Exception {
		Path devices = dir.resolve("devices.txt");
		// the sensor asks port 49000, fixed by the code
		FritzBox box = FritzBox.start(49000, devices, "geheim");
		try {
			FritzBoxProximitySensor sensor = new FritzBoxProximitySensor();
			Files.writeString(devices, "phone 0 0\nlaptop 60 0\ntablet 0 144\n");
			assertFalse(sensor.testProximity("127.0.0.1", "geheim"));

			Files.writeString(devices, "phone 0 0\nlaptop 60 144\n");
			assertTrue(sensor.testProximity("127.0.0.1", "geheim"));

			Exception e = assertThrows(IllegalArgumentException.class, () -> sensor.testProximity("127.0.0.1", "falsch"));
			assertEquals("Authorization failed", e.getMessage());
		} finally {
			box.stop();
		}
	}
}
