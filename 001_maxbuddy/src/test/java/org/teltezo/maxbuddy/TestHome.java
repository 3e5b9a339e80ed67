package org.teltezo.maxbuddy;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.launcher.Prerequisites;

import stubs.cube.CubeServer;

/**
 * Lays out the data folder once per test run, the way the launcher does with -portable (./data
 * beside the module), before Settings and the other classes read Launcher's paths.
 */
public final class TestHome {

	static {
		Launcher.PARAMETERS.setProperty("isportable", "true");
		Prerequisites.configPath();
		Locale.setDefault(Locale.GERMANY);
	}

	private TestHome() {
	}

	public static void init() {
		// the static block does the work
	}

	/** Starts the cube stand-in with the sample house on 127.0.0.1, on a free port. */
	public static CubeServer startSampleCube() throws IOException {
		return CubeServer.start(new File("../stubs/max-cube/house.txt"), "127.0.0.1", 0);
	}
}
