/*
 * Serves a version file from a local site, points app.update in Launcher.PARAMETERS at it, and
 * calls UpdateCheck.checkUpdate. Each test zeroes update.notification so the first check may
 * report, and stopSite restores the saved app.update.
 */
package org.teltezo.maxbuddy.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.TestHome;
import org.teltezo.maxbuddy.launcher.Launcher;

import stubs.makersite.MakerSite;

class UpdateCheckTest {

	static {
		TestHome.init();
	}

	@TempDir
	Path dir;
	MakerSite site;
	/**
	 * Saved when the instance is created, before siteWithVersion replaces it.
	 */
	String update = Launcher.PARAMETERS.getProperty("app.update");

	void siteWithVersion(String version) throws Exception {
		Files.writeString(dir.resolve("version.txt"), version + "\n");
		site = MakerSite.start(0, dir.toFile());
		Launcher.PARAMETERS.setProperty("app.update", "http://127.0.0.1:" + site.getPort() + "/version.txt");
		Settings.putLong("update.notification", 0L);
	}

	@AfterEach
	void stopSite() {
		site.stop();
		Launcher.PARAMETERS.setProperty("app.update", update);
	}

	@Test
	void newerVersionIsReportedOnceInSevenDays() throws Exception {
		siteWithVersion("1.1"); // installed: buddy.properties' 1.0

		UpdateCheck.UpdateInfo info = UpdateCheck.checkUpdate();
		assertEquals("r1.1", info.available);
		assertEquals("r1.0", info.installed);

		// Right after a report the stored time is fresh, so a second check returns null.
		assertNull(UpdateCheck.checkUpdate());
		// Eight days back, past the seven-day window, so the next check reports again.
		Settings.putLong("update.notification", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		assertNotNull(UpdateCheck.checkUpdate());
	}

	@Test
	void sameVersionShowsNothing() throws Exception {
		siteWithVersion("1.0");
		// Equal versions give null even with the notification time at 0.
		assertNull(UpdateCheck.checkUpdate());
	}
}
