package org.teltezo.maxbuddy;

import java.util.Locale;

import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.launcher.Prerequisites;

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
}
