/*
 * Runs proximity scheduling end to end: a local router server answers from a devices file,
 * MAXBuddy.scheduleProximity polls it, and the simulated cube records the mode each thermostat
 * ends up in. Rewriting the devices file and the timeout setting between the two waits is what
 * takes the house from eco back to auto. The second test calls the sensor on its own to check the
 * password handling. Every condition is polled through await.
 */
package org.teltezo.maxbuddy.proximity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.ConnectionUtil;
import org.teltezo.maxbuddy.MAXBuddy;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.TestHome;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.ui.MainWindowBuilder;

import stubs.cube.CubeServer;
import stubs.cube.House;
import stubs.fritzbox.FritzBox;

/** EcoSense as MAXBuddy schedules it: the router stand-in as sensor, the cube stand-in with the sample house. */
class ProximityObserverTest {

	static {
		TestHome.init();
	}

	@Test
	void noActivityPastTheTimeoutGivesEcoWithBadgeAndActivityGivesAutoAgain(@TempDir Path dir) throws Exception {
		CubeServer cube = TestHome.startSampleCube();
		Path devices = dir.resolve("devices.txt");
		// No line has both numbers non-zero, so no device counts as active.
		Files.writeString(devices, "phone 0 0\nlaptop 60 0\ntablet 0 144\n"); // active needs signal and speed
		// Fixed port 49000, the port the sensor asks, as the second test relies on too.
		FritzBox box = FritzBox.start(49000, devices, "geheim");
		BuddyConnection connection = ConnectionUtil.connectCube("127.0.0.1", cube.port());
		try {
			Settings.put("proximity.fritz.ip", "127.0.0.1");
			Settings.put("proximity.fritz.password", Utils.encodePW("geheim"));
			// A timeout of 0 means the first poll that sees no activity already exceeds it.
			Settings.putInt("proximity.timeout", 0);
			// finally sets the active sensor back to null, so later tests start without one.
			ProximitySensors.setActiveProximitySensor(ProximitySensors.SENSORS[0]);
			MainWindowBuilder main = new MainWindowBuilder(connection);
			MAXBuddy.scheduleProximity(main);

			// sample house: eco 16 in the bedroom (room 2), 17 elsewhere
			await(() -> cube.house().devices.stream().filter(House.Device::isThermostat)
					.allMatch(d -> d.mode == House.MANUAL && d.setpoint == (d.roomId == 2 ? 16 : 17)));
			await(() -> hasEcoBadge(main));

			// The laptop now has both numbers non-zero, so one device is active again.
			Files.writeString(devices, "phone 0 0\nlaptop 60 144\n");
			Settings.putInt("proximity.timeout", 1);
			await(() -> cube.house().devices.stream().filter(House.Device::isThermostat)
					.allMatch(d -> d.mode == House.AUTO));
			await(() -> !hasEcoBadge(main));
		} finally {
			ProximitySensors.setActiveProximitySensor(null);
			connection.close();
			box.stop();
			cube.stop();
		}
	}

	@Test
	void routerAnswersItsPasswordAndRefusesAWrongOne(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("devices.txt"), "laptop 60 144\n");
		FritzBox box = FritzBox.start(49000, dir.resolve("devices.txt"), "geheim"); // the sensor asks this port
		try {
			// The right password makes testProximity return true, while "falsch" throws an
			// IllegalArgumentException with the router's refusal text.
			assertTrue(new FritzBoxProximitySensor().testProximity("127.0.0.1", "geheim"));
			assertEquals("Authorization failed", assertThrows(IllegalArgumentException.class,
					() -> new FritzBoxProximitySensor().testProximity("127.0.0.1", "falsch")).getMessage());
		} finally {
			box.stop();
		}
	}

	private static boolean hasEcoBadge(MainWindowBuilder main) {
		// Badges are matched by their message text alone.
		return main.getNotificationController().getBadges().stream()
				.anyMatch(b -> b.getMessage().equals("EcoSense: Eco-Modus aktiviert!"));
	}

	/**
	 * Polls up to 600 times, 100 ms apart (about a minute), then checks once more, so a timeout
	 * fails on the condition's last value.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
