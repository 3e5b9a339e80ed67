/*
 * Process-wide setup that Launcher.main runs first. config creates the data directories, sets the
 * default locale and configures log4j. Unless headless, it then installs the Swing look and feel
 * and a uniform UI font on the event thread.
 */
package org.teltezo.maxbuddy.launcher;

import com.sun.jna.Platform;

import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class Prerequisites {
	public static void configLogging() {
		Locale.setDefault(Locale.GERMAN);

		// Set before log4j is configured, so the logging properties can refer to the log directory
		// through this system property.
		System.setProperty("mb.logdir", Launcher.LOG_DIR.getAbsolutePath());
		Properties p = new Properties();
		try (InputStream in = Prerequisites.class.getResourceAsStream("/log.properties")) {
			// An IOException is ignored and log4j is configured with whatever properties were
			// loaded, possibly none.
			p.load(in);
		} catch (IOException e) {
		}

		PropertyConfigurator.configure(p);
	}

	public static void configLNF() {
		try {
			UIManager
					.setLookAndFeel("org.jvnet.substance.skin.SubstanceRavenGraphiteGlassLookAndFeel");

			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		} catch (Throwable t) {
			LogFactory.getLog(Prerequisites.class).error(
					"Error applying LnF: " + t.getMessage(), t);
		}
	}

	/**
	 * Replaces every defaults entry whose value is a FontUIResource; entries holding a plain Font
	 * are left as they are.
	 */
	public static void setUIFont(FontUIResource f) {
		Enumeration<Object> keys = UIManager.getDefaults().keys();

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);

			if (value instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
	}

	public static void configPath() {
		// Portable mode keeps data in ./data under the working directory; otherwise it goes to
		// APPDATA on Windows and to the home directory elsewhere.
		if (Launcher.isPortable()) {
			Launcher.DATA_PATH = new File("data");
		} else {
			if (Platform.isWindows()) {
				Launcher.DATA_PATH = new File(System.getenv("APPDATA"), "MAXBuddy");
			} else {
				Launcher.DATA_PATH = new File(System.getProperty("user.home"),
						".maxbuddy");
			}
		}

		Launcher.DATA_PATH.mkdirs();

		Launcher.EXT_DIR = new File(Launcher.DATA_PATH, "ext-libs");
		Launcher.EXT_DIR.mkdirs();

		Launcher.LOG_DIR = new File(Launcher.DATA_PATH, "logs");
		Launcher.LOG_DIR.mkdirs();

		Launcher.SCRIPT_DIR = new File(Launcher.DATA_PATH, "scripts");
		Launcher.SCRIPT_DIR.mkdirs();

		Launcher.TMP_DIR = new File(Launcher.DATA_PATH, "temp");
		// The temp directory is wiped and recreated on every start.
		FileUtils.deleteQuietly(Launcher.TMP_DIR);
		Launcher.TMP_DIR.mkdirs();
	}

	public static void config() {
		// Comes first because configLogging reads LOG_DIR, which configPath assigns.
		configPath();

		Locale.setDefault(Locale.GERMANY);

		configLogging();

		if (Launcher.isHeadless()) { // do not proceed in headless mode
			return;
		}

		try {
			// invokeAndWait blocks until the look and feel and font are installed, and any failure
			// is rethrown as a RuntimeException.
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					configLNF();

					setUIFont(new FontUIResource("Verdana",
							Font.PLAIN, 14));
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
