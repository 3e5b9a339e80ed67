/*
 * Checks the settings upgrade from version 0. The old elw1 keys must be moved to the IPWE1 keys
 * and the old key removed. The settings file in the data folder must then hold version 1 and the
 * moved value.
 */
package org.teltezo.maxbuddy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.teltezo.maxbuddy.launcher.Launcher;

class SettingsTest {

	static {
		TestHome.init();
	}

	@Test
	void upgradeMovesOldSensorKeysAndStoresVersion() throws Exception {
		Settings.put(Settings.SETTINGS_VERSION, "0");
		Settings.put("elw1.url", "http://127.0.0.1:8081");
		Settings.put("elw1.enabled", "true");

		Settings.upgradeSettings();

		assertEquals("http://127.0.0.1:8081", Settings.get(Settings.IPWE1_URL, null));
		assertEquals("true", Settings.get(Settings.IPWE1_ENABLED, null));
		assertNull(Settings.get("elw1.url", null));
		Properties stored = new Properties();
		// Reading the file directly, not through Settings, shows that the upgrade wrote its result
		// to disk.
		try (FileInputStream in = new FileInputStream(new File(Launcher.DATA_PATH, "settings"))) {
			stored.load(in);
		}
		assertEquals("1", stored.getProperty(Settings.SETTINGS_VERSION));
		assertEquals("http://127.0.0.1:8081", stored.getProperty(Settings.IPWE1_URL));
	}
}
