/*
 * Checks that Prerequisites.configPath in portable mode sets Launcher.DATA_PATH to the relative
 * data folder, creates its four subfolders and empties temp; cleanUp resets the shared parameter
 * and deletes data after each test.
 */
package org.teltezo.maxbuddy.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrerequisitesTest {

	@AfterEach
	void cleanUp() {
		Launcher.PARAMETERS.remove("isportable");
		FileUtils.deleteQuietly(new File("data"));
	}

	@Test
	void portableLaysOutDataFolderAndEmptiesTemp() throws Exception {
		Launcher.PARAMETERS.setProperty("isportable", "true");
		File stale = new File("data/temp/stale.txt");
		// FileUtils.write also creates data/temp, so the stale file exists before configPath runs.
		FileUtils.write(stale, "x", "UTF-8");

		Prerequisites.configPath();

		assertEquals(new File("data"), Launcher.DATA_PATH);
		for (String dir : new String[] { "ext-libs", "logs", "scripts", "temp" }) {
			assertTrue(new File("data", dir).isDirectory(), dir);
		}
		assertFalse(stale.exists());
	}
}
