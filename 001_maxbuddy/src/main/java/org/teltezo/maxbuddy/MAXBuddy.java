/*
 * Starts the application. main runs the prerequisites, then run() on the Swing event thread. run()
 * installs log capture, upgrades and dumps the settings, and collects cubes either from -connect
 * arguments or from a LAN search. A single cube is connected directly on a background thread;
 * otherwise a login window is shown, and a polling thread waits for the user's choice.
 * openMainWindow then registers periodic tasks on the shared SCHEDULER timer and, unless headless,
 * builds the main window and a tray icon whose menu is rebuilt every minute.
 */
package org.teltezo.maxbuddy;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.agents.Agents;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.CubeInfo;
import org.teltezo.maxbuddy.connection.CubeSearch;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.launcher.Prerequisites;
import org.teltezo.maxbuddy.measurements.MeasurementProviders;
import org.teltezo.maxbuddy.measurements.TemperatureMeasurement;
import org.teltezo.maxbuddy.proximity.ProximityObserver;
import org.teltezo.maxbuddy.proximity.ProximitySensors;
import org.teltezo.maxbuddy.scripts.Scripts;
import org.teltezo.maxbuddy.ui.LoginWindowBuilder;
import org.teltezo.maxbuddy.ui.MainWindowBuilder;
import org.teltezo.maxbuddy.ui.PopupUtil;
import org.teltezo.maxbuddy.updater.IUpdateCallback;
import org.teltezo.maxbuddy.updater.UpdateCheck;

public class MAXBuddy {

	private static final Log log = LogFactory.getLog(MAXBuddy.class);

	/** Zentraler Zeitgeber */
	public static final Timer SCHEDULER = new Timer("Scheduler", !Launcher.isHeadless());

	/**
	 * Null in headless mode; every use of TRAY below lies on paths that run only when not
	 * headless.
	 */
	public static final TrayIcon TRAY = Launcher.isHeadless() ? null : new TrayIcon(
			Icons.TRAY_ICON, "MAX!Buddy");

	/**
	 * Cached pool of daemon threads at minimum priority, named ThreadPool:1, ThreadPool:2 and so
	 * on; being daemons, they never keep the JVM alive on their own.
	 */
	public static ExecutorService THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
	    final AtomicInteger counter = new AtomicInteger();
	    @Override
	    public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.setName("ThreadPool:"+counter.incrementAndGet());
		return t;
	    }
	});
	

	public static void run(String[] args) {
		log.debug("MAXBuddy.run(" + Arrays.toString(args) + ")");
		
		// Installed first, so the settings dump and search messages below are already captured.
		LogCapture.getInstance().init();

		// alte Settings aktualisieren, falls notwendig
		Settings.upgradeSettings();
		
	    // Any key containing "password" has its value logged as [HIDDEN]; all other entries are
	    // logged as key=value.
	    log.debug("Settings dump:");
	    for (Map.Entry<Object, Object> e : Settings.get().entrySet()) {
	        String key = e.getKey().toString();
	        String val = e.getValue().toString();
	        if (key.contains("password")) val = "[HIDDEN]";
	        log.debug(key+"="+val);
	    }

		// manuelle Cube-Konfiguration ? (-connect)
		List<CubeInfo> cubes = new LinkedList<CubeInfo>();
		// Each "-connect host[:port]" pair adds a cube, for example "-connect cube:1234" gives
		// host "cube" and port 1234, while without a colon DEFAULT_PORT is used. A trailing
		// "-connect" with no value is ignored, and a non-numeric port throws NumberFormatException
		// out of run.
		for (int i = 0; i < args.length; i++) {
			if ("-connect".equals(args[i]) && i + 1 < args.length) {
				i++;
				String host = args[i];
				int port = LoginWindowBuilder.DEFAULT_PORT;
				if (host.contains(":")) {
					port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
					host = host.substring(0, host.indexOf(':'));
				}

				// Cube mit hohem Score anlegen
				cubes.add(new CubeInfo("", host, port, 999));
			}
		}
		
		try {
			// Suche im LAN, falls kein Cube angegeben wurde
			if (cubes.isEmpty()) {
				log.debug("Searching for MAX!Cube...");
				cubes.addAll(CubeSearch.listCubes(2500));
			}
			log.debug("Detected cube(s): " + cubes.size());
	
			// Genau ein Cube: wird direkt verwendet
			if (cubes.size() == 1) {
				new Thread(new Runnable() {
					public void run() {
						try {
							CubeInfo info = cubes.get(0);
							openMainWindow(ConnectionUtil.connectCube(info.getHost(), info.getPort()));
						} catch (final Exception ex) {
							log.error("Startup error", ex);
							// Headless mode cannot show a dialog, so the scheduler is cancelled to
							// let the JVM exit.
							if (Launcher.isHeadless()) {
								SCHEDULER.cancel(); // as without a cube below
								return;
							}
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(null, "Fehler beim Start:\n"+
										ex.getClass().getName() + " - " + ex.getMessage()+
										"\n\nBitte stellen Sie sicher dass kein anderes Programm auf den MAX!Cube zugreift!", "Fehler", JOptionPane.ERROR_MESSAGE);
								}
							});
						}
					}
				}).start();
				return;
			}
		} catch (IOException ex) {
			log.error("Error searching or connecting", ex);
		}
		
		if (Launcher.isHeadless()) {
			log.error("Headless Mode: No cube found. Please specifiy a cube ip with the -connect parameter.");
			SCHEDULER.cancel(); // its non-daemon thread would keep the JVM alive
			return;
		}

		// The login UI is built on the event thread; the "launch.minimized" setting keeps the
		// frame hidden.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				final LoginWindowBuilder loginBuilder = new LoginWindowBuilder();
				final JFrame loginFrame = loginBuilder.buildFrame();
				if (!Settings.getBoolean("launch.minimized", false)) {
					loginFrame.setVisible(true);
				}

				// Polls isLocked() in a sleep loop until the login builder unlocks, then opens the
				// main window off the event thread. A null connection means no cube was chosen,
				// and the thread just ends.
				new Thread(new Runnable() {
					public void run() {
						while (loginBuilder.isLocked()) {
							Utils.sleep(1.0);
						}

						// Keine Verbindung - Programmende
						BuddyConnection connection = loginBuilder.getSelectedConnection();
						if (connection == null)
							return;

						try {
							openMainWindow(connection);
						} catch (final Exception ex) {
							log.error("Startup error", ex);
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(null, "Fehler beim Start: "
											+ ex.getClass().getName() + " - " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
								}
							});
						}

						// The login frame is disposed whether or not opening the main window
						// succeeded.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								loginFrame.dispose();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Schedules measurements every 30 s starting after 100 ms, agents every 5 s, scripts every 1 s
	 * and the script observer every 10 s. All of them share the single timer thread, so one slow
	 * task delays the others.
	 */
	private static void openMainWindow(BuddyConnection connection)
			throws Exception {
		// sensoren neu lesen
		SCHEDULER.schedule(MeasurementProviders.create(), 100, 30 * 1000);

		// agents neu ausfuehren
		SCHEDULER.schedule(Agents.create(connection), 1000, 5 * 1000);

		// scripts ausfuehren
		SCHEDULER.schedule(Scripts.create(connection), 1000, 1 * 1000);
		SCHEDULER.schedule(Scripts.createObserver(connection), 10 * 1000, 10 * 1000);
		
		// Headless mode only schedules the update check and logs its result; no window or tray is
		// built.
		if (Launcher.isHeadless()) {
		    scheduleUpdateCheck(UpdateCheck.createUpdateTask(connection, new IUpdateCallback() {
                @Override
                public void updateAvailable(UpdateCheck.UpdateInfo updateInfo) {
                    log.info("Update available: "+updateInfo.available); // available holds the "r" already
                }
            }));
		} else {
			final MainWindowBuilder mainBuilder = new MainWindowBuilder(
					connection);
			// The tray menu is first refreshed after 10 s, then every 60 s.
			SCHEDULER.schedule(createTrayUpdater(mainBuilder), 10 * 1000, 60 * 1000);
			scheduleProximity(mainBuilder);

			// Auto-Update
			scheduleUpdateCheck(UpdateCheck.createUpdateTask(connection, mainBuilder.createUpdateCallback()));

			// invokeAndWait blocks this background thread until the frame and tray are set up, so
			// failures on the event thread surface here as an exception.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					try {
						// A tray failure is only logged, so the application still runs without a
						// tray.
						SystemTray tray = SystemTray.getSystemTray();
						tray.add(TRAY);
					} catch (Exception ex) {
						log.error("Tray unsupported", ex);
					}

					final JFrame mainFrame = mainBuilder.buildFrame();
					// Closing the main window removes the tray icon.
					mainFrame.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosed(WindowEvent e) {
							try {
								SystemTray tray = SystemTray.getSystemTray();
								tray.remove(TRAY);
							} catch (Exception ex) {
								log.error("Tray unsupported", ex);
							}
						}
					});
					TRAY.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							// Only a left click shows the main window and brings it to the front.
							if (e.getButton() == MouseEvent.BUTTON1) {
								mainFrame.setVisible(true);
								mainFrame.toFront();
							}
						}
					});

					// Builds the initial menu here; the tray updater rebuilds it periodically
					// afterwards.
					updateTrayMenu(mainBuilder);

					mainFrame.setLocationRelativeTo(null);
					if (!Settings.getBoolean("launch.minimized", false)) {
						mainFrame.setVisible(true);
					}
				}
			});
		}
	}

	/**
	 * The TimerTask runs on the timer thread, so the menu rebuild is passed to the event thread
	 * with invokeLater; its duration is logged at debug level.
	 */
	private static TimerTask createTrayUpdater(final MainWindowBuilder mainBuilder) {
	    return new TimerTask() {
            @Override
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                	long START = System.currentTimeMillis();
                        updateTrayMenu(mainBuilder);
                        long STOP = System.currentTimeMillis();
                        log.debug("updateTrayMenu("+(STOP-START)+"ms)");
                    }
                });
            }
        };
	}

	/**
	 * Builds a fresh PopupMenu on every call and replaces the tray's menu, so room entries and
	 * measured temperatures follow the connection's last state. Requires a non-null TRAY.
	 */
	private static void updateTrayMenu(MainWindowBuilder mainBuilder) {
		PopupMenu popup = new PopupMenu();
		MenuItem item;

		popup.add(item = new MenuItem("Öffnen"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainBuilder.show();
			}
		});

		Menu homeMenu = new Menu("Temperaturen");
		popup.add(homeMenu);

		homeMenu.add(PopupUtil.createHeavyTempSwitch(null, mainBuilder));
		homeMenu.addSeparator();
		// One submenu per room. The measured "IST" temperature line appears only when Utils finds
		// a sensor for the room, and the switch entries from PopupUtil follow it.
		for (IRoom r : mainBuilder.getConnection().getLastState().getRooms()) {
			Menu roomMenu = new Menu();
			TemperatureMeasurement ts = Utils.getTemperatureSensorForRoom(r);
			if (ts != null) {
				roomMenu.add("IST: " + Utils.TF.format(ts.getTemperature())
						+ "°C");
				roomMenu.addSeparator();
			}
			PopupUtil.createHeavyTempSwitch(r, mainBuilder, roomMenu);

			homeMenu.add(roomMenu);
		}

		popup.addSeparator();

		popup.add(item = new MenuItem("Einstellungen"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainBuilder.openSettings();
			}
		});

		popup.add(item = new MenuItem("Protokoll"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainBuilder.openLogViewer();
			}
		});

		popup.addSeparator();
		popup.add(item = new MenuItem("Beenden"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainBuilder.exit();
			}
		});
		TRAY.setPopupMenu(popup);
	}

	/**
	 * Startet die Anwendung
	 */
	public static void main(final String[] args) {
		Prerequisites.config();

		// Prerequisites.config runs first on the main thread; run() then starts on the event
		// thread and hands blocking work to its own threads.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				MAXBuddy.run(args);
			}
		});
	}

	
	/**
	 * Shared by the headless and windowed paths; the first check runs after 10 s.
	 */
	public static void scheduleUpdateCheck(TimerTask task) {
		// Updatecheck - alle 15 Minuten
		SCHEDULER.schedule(task, 10 * 1000, 15 * 60 * 1000);
	}

	/**
	 * EcoSense: aktiven Sensor abfragen und Eco-Modus schalten - alle 10 Sekunden
	 */
	public static void scheduleProximity(MainWindowBuilder mainBuilder) {
		// Sensors are polled from 1 s onwards, while the observer starts at 10 s, so the sensor
		// task has already run by its first pass.
		SCHEDULER.schedule(ProximitySensors.create(), 1000, 10 * 1000);
		SCHEDULER.schedule(ProximityObserver.create(mainBuilder), 10 * 1000, 10 * 1000);
	}

}
