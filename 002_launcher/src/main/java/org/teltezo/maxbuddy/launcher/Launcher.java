/*
 * Entry point that prepares the environment, fetches the required libraries and then starts the
 * main application in its own class loader. A static block loads buddy.properties into PARAMETERS,
 * which also carries the -portable and -headless flags taken from the command line. main sets up
 * paths, logging and Swing. It then runs InitialSetup up to three times while a polling thread
 * paints the latest status message onto the splash screen. After that it builds a URLClassLoader
 * from the library files plus buddy.jar and invokes the application's run method reflectively. A
 * startup failure is logged, shown in a dialog unless headless, and ends the process with exit
 * code 1.
 */
package org.teltezo.maxbuddy.launcher;

import com.sun.jna.Platform;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Launcher {
	public static final Log log = LogFactory.getLog(Launcher.class);
	/**
	 * These directories stay null until Prerequisites.configPath assigns them, so nothing may read
	 * them before Prerequisites.config runs in main.
	 */
	public static File DATA_PATH;
	public static File EXT_DIR;
	public static File LOG_DIR;
	public static File TMP_DIR;
	public static File SCRIPT_DIR;

	public static final int VERSION;
	public static final int MINOR;
	public static final String ANNOTATION;
	public static final String BUILD_ID;

	public static final Properties PARAMETERS;

	static {
		// Set in the static initializer so it is in place before any network access.
		System.setProperty("java.net.preferIPv4Stack", "true");

		Properties settings = new Properties();
		// An IOException is only printed; the version fields then fall back to 0 and null, and
		// PARAMETERS stays empty.
		try {
			settings.load(Launcher.class
					.getResourceAsStream("/buddy.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		VERSION = Integer.parseInt(settings.getProperty("app.version", "0"));
		MINOR = Integer.parseInt(settings.getProperty("app.minor", "0"));
		ANNOTATION = settings.getProperty("app.annotation", null);
		BUILD_ID = settings.getProperty("app.buildid", null);

		PARAMETERS = settings;
	}

	public static void main(String[] args) {
		try {
			// Unknown arguments are ignored here, but the full array is still passed on to the
			// application's run method.
			for (String arg : args) {
				if ("-portable".equals(arg)) {
					PARAMETERS.setProperty("isportable",
							Boolean.TRUE.toString());
				} else if ("-headless".equals(arg)) {
					PARAMETERS.setProperty("isheadless",
							Boolean.TRUE.toString());
				}
			}

			// Must come before the log lines below, because it configures log4j and assigns
			// DATA_PATH, which those lines read.
			Prerequisites.config();

			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, final Throwable e) {
					log.error("Uncaught exception in Thread " + t.getName()
							+ ": " + e.getMessage(), e);

					if (isHeadless()) {
						return;
					}

					// The dialog is shown on the event thread, whatever thread failed.
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(
									null,
									"Ein unbehandelter Fehler ist aufgetreten: "
											+ e.getMessage(), "Fehler",
									JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			});

			log.info("====================================");
			log.info("MaxBuddy Launcher r" + VERSION + "."
					+ MINOR
					+ ((ANNOTATION != null) ? ANNOTATION : "")
					+ " starting...");
			log.info("====================================");
			log.info("BUILD_ID: " + BUILD_ID);
			log.info("WORK_DIR : " + new File(".").getAbsolutePath());
			log.info("DATA_PATH: " + DATA_PATH.getAbsolutePath());

			{ // dump properties
				log.debug("PROPERTY DUMP:");
				for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
					log.debug(e.toString());
				}
			}
			// The callback only stores the newest message; the poller below draws it, so
			// InitialSetup never touches the splash screen itself.
			final AtomicReference<String> _message = new AtomicReference<String>(
					"Bibliotheken laden...");
			InitialSetup.Callback callback = new InitialSetup.Callback() {
				@Override
				public void callback(String message) {
					_message.set(message);
				}
			};
			final AtomicBoolean done = new AtomicBoolean();
			// Repaints the splash every 200 ms with the current message until done is set; every
			// exception is swallowed, for example when no splash exists.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!done.get()) {
						try {
							// sleeps first, so a failing updateStatus does not spin
							Thread.sleep(200L);
							updateStatus(_message.get());
						} catch (Exception ex) {
							// ignore this
						}
					}
				}
			}).start();

			InitialSetup setup = new InitialSetup(callback);

			List<File> extFiles = null;

			// Three attempts with 5 s pauses between them; the third failure is rethrown to the
			// outer handler.
			for (int i = 0; i < 3; ++i) {
				try {
					extFiles = setup.doSetup();
					break;
				} catch (Exception ex) {
					if (i < 2) {
						log.error("Initial setup error...retrying...", ex);
						Thread.sleep(5000);
					} else {
						throw ex;
					}
				}
			}

			if (extFiles == null) {
				throw new RuntimeException(
						"Failed to download required libraries");
			}

			// Stops the poller before the next status is drawn, so the stale download message does
			// not paint over it.
			done.set(true);

			updateStatus("Suche MAX!Cube...");

			List<URL> jarURLs = new LinkedList<URL>();

			for (File f : extFiles) {
				jarURLs.add(f.toURI().toURL());
			}

			// On macOS buddy.jar is taken from the approot system property, elsewhere from ./app
			// relative to the working directory.
			if (Platform.isMac()) {
				jarURLs.add(new File(System.getProperty("approot"),
						"buddy.jar").toURI().toURL());
			} else {
				jarURLs.add(new File("./app/buddy.jar").toURI().toURL());
			}

			log.info("Create ClassLoader from: " + jarURLs.toString());

			// With no explicit parent, the system class loader is the parent, so the application
			// also sees the launcher's own classes.
			URLClassLoader urlCL = new URLClassLoader(jarURLs.toArray(new URL[jarURLs
					.size()]));

			Class<?> buddy = urlCL.loadClass("org.teltezo.maxbuddy.MAXBuddy");
			Method m = buddy.getMethod("run", String[].class);
			try {
				// The (Object) cast passes args as the single String[] parameter instead of
				// spreading it as varargs.
				m.invoke(buddy, (Object) args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// The splash closes only after run has returned.
			if (!isHeadless() && SplashScreen.getSplashScreen() != null) {
				try {
					SplashScreen.getSplashScreen().close();
				} catch (Exception ignorable) {
				}
			}
		} catch (final Exception e) {
			log.error("Startup error: " + e.getMessage(), e);

			if (!isHeadless()) {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(
								null,
								"Start-Fehler " + e.getClass().getSimpleName()
										+ ": " + e.getMessage(), ":(",
								JOptionPane.ERROR_MESSAGE);
						// Because the message dialog is modal, the process exits only after the
						// user dismisses it.
						System.exit(1);
					}
				});
			} else {
				System.exit(1);
			}
		}
	}

	public static boolean isHeadless() {
		return Boolean.parseBoolean(PARAMETERS.getProperty("isheadless",
				Boolean.FALSE.toString()));
	}

	public static boolean isPortable() {
		return Boolean.parseBoolean(PARAMETERS.getProperty("isportable",
				Boolean.FALSE.toString()));
	}

	/**
	 * Synchronized because the polling thread and main both call it; headless mode or a missing
	 * splash makes it a no-op.
	 */
	private synchronized static void updateStatus(String status)
			throws Exception {
		if (isHeadless()) {
			return;
		}

		SplashScreen splash = SplashScreen.getSplashScreen();
		if (splash == null) {
			return;
		}

		// Reads splash.png on every call, from approot on macOS and the working directory
		// elsewhere; read errors propagate to the caller.
		BufferedImage splashImage = ImageIO
				.read(new File(Platform.isMac() ? System
						.getProperty("approot") : "./", "splash.png"));

		Graphics2D g2 = splash.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		// Repainting the base image first erases the previous status text before the new one is
		// drawn.
		g2.drawImage(splashImage, 0, 0, null);

		g2.setFont(new Font("Verdana", Font.BOLD, 16));

		Rectangle rect = splash.getBounds();

		Rectangle2D bounds = g2.getFontMetrics().getStringBounds(status, g2);

		g2.setColor(Color.WHITE);
		g2.setComposite(AlphaComposite.SrcOver.derive(0.7f));

		// Centers the text horizontally with its baseline 40 px above the bottom; for a 400 px
		// wide splash and 120 px of text, x is 200 - 60 = 140.
		g2.drawString(status,
				(int) (rect.getWidth() / 2 - bounds.getWidth() / 2),
				(int) (rect.getHeight() - 40));

		splash.update();
	}
}
