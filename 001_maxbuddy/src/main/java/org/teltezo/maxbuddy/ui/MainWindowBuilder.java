/*
 * Builds and drives the main Swing window of a heating-cube client: a grid of room panels, a menu
 * bar with file and house menus, and a strip of notification badges at the bottom. buildFrame must
 * run first, on the event thread, because it creates the frame, badges and room panels that the
 * one-second timer, the menu actions and executeCommand all use. Room panels and the house menu
 * call changeRoomTemp or executeCommand, which queue commands on a single worker thread that waits
 * for a live connection, sends the command and shows a badge while it is pending. hasActiveTasks
 * drops finished commands and blocks the profile and settings editors while any are left. Closing
 * the window only hides it and switches tray messages on for new badges, unless background mode is
 * off; exit shuts everything down behind an eight-second forced-exit fallback.
 */
package org.teltezo.maxbuddy.ui;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomAutoMode;
import de.eq3.max.al.core.command.SetRoomAutoModeWithTemperature;
import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.command.SetRoomTemporaryMode;
import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.ICommandExecutor;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.MAXBuddy;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.UIUtils;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.LiveCubeConnection;
import org.teltezo.maxbuddy.connection.Order;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.launcher.Prerequisites;
import org.teltezo.maxbuddy.ui.logging.LogViewerBuilder;
import org.teltezo.maxbuddy.ui.notifications.NotificationBadge;
import org.teltezo.maxbuddy.ui.notifications.NotificationController;
import org.teltezo.maxbuddy.ui.notifications.NotificationFactory;
import org.teltezo.maxbuddy.ui.notifications.NotificationListener;
import org.teltezo.maxbuddy.ui.notifications.WarningBadge;
import org.teltezo.maxbuddy.ui.room.RealRoomPanel;
import org.teltezo.maxbuddy.ui.room.RoomPanel;
import org.teltezo.maxbuddy.ui.room.VirtualRoomPanel;
import org.teltezo.maxbuddy.ui.settings.SettingsWindowBuilder;
import org.teltezo.maxbuddy.updater.IUpdateCallback;
import org.teltezo.maxbuddy.updater.UpdateCheck;
import org.jdesktop.swingx.VerticalLayout;

/**
 * Serves as the command executor handed to room panels and popup menus, and as a badge listener
 * that turns new badges into tray messages while the window is in the background.
 */
public class MainWindowBuilder implements ICommandExecutor, NotificationListener {
    public static final Log log = LogFactory.getLog(MainWindowBuilder.class);

    /**
     * Supplies cube time, duty cycle, last state and connection health to the periodic checks, and
     * receives every queued command.
     */
    private final BuddyConnection _connection;
    private JFrame _frame;
    private JPanel _roomsPanel;
    /**
     * Package-private; its entries are rebuilt from a popup template by updateHomeMenu.
     */
    JMenu _mnuHome;


    /**
     * A Swing timer fires on the event thread every 1000 ms, so refresh and everything it calls
     * run there; it starts at the end of buildFrame and stops in windowClosed or exit.
     */
    private Timer _uiRefresh = new Timer(1000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            MainWindowBuilder.this.refresh();
        }
    });


    private NotificationBadge _clockBadge;
    private NotificationBadge _dutyCycleWarnBadge;
    private NotificationBadge _dutyCycleErrorBadge;
    private NotificationBadge _noConnectionErrorBadge;
    private final NotificationController _notificationController = new NotificationController();
    /**
     * A single worker thread, so queued cube commands run one at a time in the order they were
     * submitted.
     */
    private ExecutorService _exec = Executors.newSingleThreadExecutor();
    /**
     * Replaced as a whole by initRooms; refresh walks it every eighth tick and changeRoomTemp uses
     * it to find the house's rooms.
     */
    private List<RoomPanel> _lstRoomPanels = new LinkedList<RoomPanel>();

    private static final String WINDOW_TITLE = "MAX!Buddy :: Übersicht";

    /**
     * Initialize the builder. A call to buildFrame() is needed to actually spawn the window
     * 
     * @param connection to the max cube
     */
    public MainWindowBuilder(BuddyConnection connection) {
        _connection = connection;
    }

    /**
     * Build and init the frame which is the parent window
     * 
     * @return the frame
     */
    public JFrame buildFrame() {
        _frame = new JFrame(WINDOW_TITLE);
        // Hiding instead of disposing keeps the application alive in the tray; windowClosed, which
        // stops the timer and controller, fires only when the frame is disposed, as in exit.
        _frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        _frame.setIconImages(Icons.APP_LOGO);

        updateTitle();
        // init needs _frame and must fill the content pane before pack, so that pack sizes the
        // window to the rooms and badges.
        init();

        _frame.pack();

        // Bounds of the screen the frame is on; a packed height above that height minus 20 px is
        // clamped and the width grows by 30 px, e.g. a 1200 px tall frame on a 1080 px screen
        // becomes 1060 px tall.
        Rectangle rect = _frame.getGraphicsConfiguration().getBounds();
        if (_frame.getHeight() > rect.height - 20) {
            log.debug("Limit max size");
            _frame.setSize(_frame.getWidth() + 30, rect.height - 20);
        }
        initWindowListeners();

        //let the version info hang for a few seconds
        String version = Launcher.VERSION + "." + Launcher.MINOR;
        // ANNOTATION is an optional suffix, e.g. version parts 2 and 3 with suffix b give the
        // badge text "MAX!Buddy r2.3b".
        if (Launcher.ANNOTATION != null) {
            version += Launcher.ANNOTATION;
        }
        NotificationBadge versionBadge;
        _notificationController.addBadge(versionBadge = NotificationFactory.createSimpleBadge("MAX!Buddy r" + version));
        // The five-second wait runs on its own thread so the event thread is not blocked, and the
        // removal is posted back to the event thread, where this class makes its other controller
        // changes.
        new Thread(new Runnable() {
            public void run() {
                Utils.sleep(5.0);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        _notificationController.removeBadge(versionBadge);
                    }
                });
            }
        }).start();
        // Started only now because refresh reads _clockBadge and the badges, which init has just
        // created.
        _notificationController.start();
        _uiRefresh.start();

        // A window launched minimized may not be opened at once, so tray messages are enabled
        // right away; windowOpened or windowActivated switches them off once the frame shows.
        if (Settings.getBoolean("launch.minimized", false)) {
            registerWarningReceiver();
        }
        return _frame;
    }

    private void updateTitle() {
        // With profile display off the plain title is restored, which matters when the setting was
        // just changed; with it on but no active profile, the title keeps its previous text.
        if (!Settings.getBoolean("title.display.profile", false)) {
            _frame.setTitle(WINDOW_TITLE);
            return;
        }
        String currentProfile = Settings.get("active.profile", null);
        if (currentProfile != null) {
            _frame.setTitle(WINDOW_TITLE + " [" + currentProfile + "]");
        }
    }

    /**
     * Registers the window listeners handling background mode
     */
    private void initWindowListeners() {
        // The tray-message listener is registered whenever the window goes into the background and
        // removed whenever it becomes visible, so new badges appear either in the window or in the
        // tray.
        _frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                //Remove the warning receiver whenever the main screen is visible again
                removeWarningReceiver();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                // windowOpened fires only at the first showing; a window reopened from the tray is activated
                removeWarningReceiver();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // background.active defaults to true, so by default closing only hides the window.
                if (!Settings.getBoolean("background.active", true)) {
                    exit();
                    return;
                }

                registerWarningReceiver();
                // background.notification counts how often the tray hint was shown: at 0 and 1 it
                // is shown and the count rises, at 2 it returns early, so the hint appears on the
                // first two closes only.
                if (Settings.getInt("background.notification", 0) >= 2) {
                    return;
                }

                Settings.putInt("background.notification", Settings.getInt("background.notification", 0) + 1);
                // Flushed at once so the count is stored even if the program ends before the next
                // save.
                Settings.flush();
                MAXBuddy.TRAY.displayMessage(
                        "MAX!Buddy läuft noch...",
                        "MAX!Buddy bleibt im Hintergrund aktiv. Sie können dieses Verhalten in den Einstellungen ändern",
                        TrayIcon.MessageType.INFO);
            }

            // Reached only after dispose, as in exit, not when the window is merely hidden.
            @Override
            public void windowClosed(WindowEvent e) {
                _uiRefresh.stop();
                _notificationController.stop();
            }
        });
    }

    private void registerWarningReceiver() {
        _notificationController.addNotificationListener(this);
    }

    private void removeWarningReceiver() {
        _notificationController.removeNotificationListener(this);
    }

    @Override
    public void badgeAdded(NotificationBadge badge) {
        MAXBuddy.TRAY.displayMessage(
                "MAX!Buddy",
                badge.getMessage(),
                badge instanceof WarningBadge ? TrayIcon.MessageType.WARNING : TrayIcon.MessageType.INFO
        );
    }

    @Override
    public void badgeRemoved(NotificationBadge badge) {
    }

    /**
     * DateFormat is not thread-safe; it is used only by refresh, which runs on the event thread.
     */
    private DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private int _refreshTicks;

    /**
     * Called every second
     */
    private void refresh() {
        // The clock updates every tick, room panels every 8 ticks, duty cycle and connection
        // status every 10, the house menu every 60; e.g. tick 40 refreshes rooms and both
        // statuses, tick 120 does all four.
        _refreshTicks++;
        _clockBadge.setMessage("MAX!Cube Zeit: " + timeFormat.format(_connection.getCubeTime()));
        if (_refreshTicks % 8 == 0) {
            for (RoomPanel p : _lstRoomPanels) {
                p.refresh();
            }
        }
        if (_refreshTicks % 10 == 0) {
            updateDutyCycleStatus();
            updateConnectionStatus();
        }
        if (_refreshTicks % 60 == 0) {
            updateHomeMenu();
        }
    }

    private void updateConnectionStatus() {
        // The badge is one shared instance, so its presence is found by identity; it is added when
        // the connection reports its last connect as older than 60 seconds and removed once that
        // is no longer so.
        boolean warn = _connection.isLastConnectOlderThan(60, TimeUnit.SECONDS);
        boolean warnEmitted = false;
        for (NotificationBadge b : _notificationController.getBadges()) {
            warnEmitted |= b == _noConnectionErrorBadge;
        }
        if (warn && !warnEmitted) {
            _notificationController.addBadge(_noConnectionErrorBadge);
        }
        if (!warn && warnEmitted) {
            _notificationController.removeBadge(_noConnectionErrorBadge);
        }
    }

    private void updateDutyCycleStatus() {
        // Warning above 70 %, error from 98 %; e.g. 75 sets only warn, 98 sets both, and the error
        // then replaces the warning.
        int dutyCycle = _connection.getDutyCycle();
        boolean warn = dutyCycle > 70;
        boolean error = dutyCycle >= 98;
        if (warn) {
            // The text is rewritten on each check so the badge shows the current value, not the
            // fixed text given in init.
            _dutyCycleWarnBadge.setMessage("DutyCycle bei über " + dutyCycle + "%!");
        }
        boolean warnEmitted = false, errorEmitted = false;
        // Identity scan as in updateConnectionStatus: after the loop the flags tell whether each
        // badge is anywhere in the list.
        for (NotificationBadge b : _notificationController.getBadges()) {
            warnEmitted |= b == _dutyCycleWarnBadge;
            errorEmitted |= b == _dutyCycleErrorBadge;
            //we remove the no longer required warnings now, if the error is exceeded we do not add the error yet (error is more important)
            if (b == _dutyCycleWarnBadge && (error || !warn)) {
                _notificationController.removeBadge(_dutyCycleWarnBadge);
                continue;
            }
            // The error badge goes once the duty cycle drops below 98.
            if (b == _dutyCycleErrorBadge && !error) {
                _notificationController.removeBadge(_dutyCycleErrorBadge);
            }
        }
        // The else-if adds at most one badge per check, the error taking precedence: going from 80
        // to 99 the loop removes the warning and the error is added; going from 99 to 80 the error
        // is removed and the warning added.
        if (error && !errorEmitted) {
            _notificationController.addBadge(_dutyCycleErrorBadge);
        } else if (warn && !warnEmitted) {
            _notificationController.addBadge(_dutyCycleWarnBadge);
        }
    }

    /**
     * The dialog is posted to the event thread because the callback may come from another thread;
     * on Yes the announced URL opens in the default browser, and a malformed URL or missing
     * desktop support is only logged.
     */
    public IUpdateCallback createUpdateCallback() {
        return new IUpdateCallback() {
            @Override
            public void updateAvailable(final UpdateCheck.UpdateInfo info) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        int decision = JOptionPane.showConfirmDialog(
                                _frame,
                                "Eine neuere Version ist verfügbar!\n\n" +
                                        "Installiert: " + info.installed + "\n" +
                                        "Verfügbar: " + info.available + "\n\n" +
                                        "Download verfügbar unter " + info.url + "\n" +
                                        "Soll die Webseite aufgerufen werden?",
                                "Update verfügbar",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE
                        );
                        if (decision != JOptionPane.YES_OPTION) {
                            return;
                        }
                        try {
                            Desktop.getDesktop().browse(new URL(info.url).toURI());
                        } catch (Exception e) {
                            log.error("Error opening url", e);
                        }
                    }
                });
            }
        };
    }

    /**
     * Builds a panel for each room in the connection's last state plus virtual rooms numbered 1 to
     * virtual.rooms; called from init and again when the settings window closes, so the layout
     * follows changed settings.
     */
    private void initRooms() {

        List<RoomPanel> newRooms = new LinkedList<>();
        for (IRoom room : _connection.getLastState().getRooms()) {
            newRooms.add(new RealRoomPanel(this, room.getId()));
        }

        int vRooms = Settings.getInt("virtual.rooms", 0);
        for (int i = 1; i <= vRooms; ++i) {
            newRooms.add(new VirtualRoomPanel(i));
        }
        _roomsPanel.removeAll();
        _roomsPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        LayoutManager layout;
        // One room fills the panel through BorderLayout; otherwise a grid with 2 columns, or 3
        // with three.col.layout, as many rows as needed and 10 px gaps, e.g. 5 rooms in 2 columns
        // give 3 rows.
        if (newRooms.size() == 1) {
            layout = new BorderLayout();
        } else {
            if (Settings.getBoolean("three.col.layout", false)) {
                layout = new GridLayout(0, 3, 10, 10);
            } else {
                layout = new GridLayout(0, 2, 10, 10);
            }
        }
        _roomsPanel.setLayout(layout);
        for (RoomPanel builder : newRooms) {
            BuddyTitledPane titledPane = new BuddyTitledPane(builder.getRoomName(), builder.buildPanel());
            titledPane.setTitleFont(UIUtils.FONT_BOLD.deriveFont(16F));
            _roomsPanel.add(titledPane);
            // The header is set only after the pane exists and refresh fills the values at once
            // instead of waiting up to 8 ticks.
            builder.setHeader(titledPane);
            builder.refresh();
        }
        // The list is swapped only once every new panel is built, so refresh and changeRoomTemp
        // see either the old set or the complete new one.
        _lstRoomPanels = newRooms;
        //layout a second time
        _roomsPanel.revalidate();
        // revalidate is needed because the children change after the panel may already be on
        // screen.
        _roomsPanel.repaint();
    }

    private void init() {
        //Notification badges
        _clockBadge = NotificationFactory.createSimpleBadge("Aktualisiere...", 4);
        // Its text is replaced with the measured value by updateDutyCycleStatus.
        _dutyCycleWarnBadge = NotificationFactory.createWarning("DutyCycle bei über 70%!");
        _dutyCycleErrorBadge = NotificationFactory.createWarning("DutyCycle erreicht!");
        _noConnectionErrorBadge = NotificationFactory.createWarning("Verbindung zum MAX!Cube unterbrochen!");

        _roomsPanel = new JPanel();
        initRooms();

        //menu
        final JMenuBar menu = new JMenuBar();
        JMenu mnuFile;
        menu.add(mnuFile = new JMenu("Datei"));
        mnuFile.add(
                new JMenuItem(new AbstractAction("Profilverwaltung") {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // The profile editor is refused while queued or running commands remain.
                        if (hasActiveTasks()) {
                            JOptionPane.showMessageDialog(
                                    _frame,
                                    "Es werden zur Zeit Änderungen an den MAX!Cube gesendet. Der Profileditor kann " +
                                            "erst wieder gestartet werden wenn diese ausgeführt wurden.",
                                    "Bitte warten",
                                    JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        ProfileWindowBuilder profileBuilder = new ProfileWindowBuilder(MainWindowBuilder.this);
                        final JFrame f = profileBuilder.buildFrame();
                        f.setLocationRelativeTo(_frame);
                        f.setVisible(true);
                        // On close the listener detaches itself and updates the title, which may
                        // show the active profile.
                        f.addWindowListener(new WindowAdapter() {
                            public void windowClosed(WindowEvent e) {
                                f.removeWindowListener(this);
                                updateTitle();
                            }
                        });
                    }
                })
        );
        mnuFile.addSeparator();
        mnuFile.add(
                new JMenuItem(new AbstractAction("Einstellungen") {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        openSettings();
                    }
                })
        );
        mnuFile.add(
                new JMenuItem(new AbstractAction("Protokoll") {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        openLogViewer();
                    }
                })
        );

        mnuFile.addSeparator();
        // JMenu wraps a bare Action in a menu item of its own.
        mnuFile.add(
                new AbstractAction("Beenden") {
                    public void actionPerformed(ActionEvent ae) {
                        exit();
                    }
                }
        );
        menu.add(_mnuHome = new JMenu("Haus"));
        // Filled once here and then every 60 ticks by refresh.
        updateHomeMenu();
        _frame.setJMenuBar(menu);

        // The FlowLayout wrapper keeps the rooms panel at its preferred size and centred instead
        // of stretching it over the viewport.
        JPanel roomsWrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
        roomsWrapper.add(_roomsPanel);
        JScrollPane scrlRooms = new JScrollPane(roomsWrapper);
        scrlRooms.setBorder(new EmptyBorder(0, 0, 0, 0));

        _clockBadge.setHorizontalAlignment(SwingConstants.CENTER);
        // The clock badge is handed to the controller's panel, and refresh rewrites it every tick.
        final JPanel notificationContainer = _notificationController.buildPanel(_clockBadge);
        final JPanel notificationWrapper = new JPanel(new VerticalLayout(5));
        notificationWrapper.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        notificationWrapper.add(new JSeparator(SwingConstants.HORIZONTAL));
        notificationWrapper.add(notificationContainer);

        final JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(scrlRooms);
        contentPane.add(notificationWrapper, BorderLayout.SOUTH);

        _frame.setContentPane(contentPane);

    }

    private void updateHomeMenu() {
        // No rebuild while the menu is open, so it does not change under the user's pointer; the
        // next try comes 60 ticks later.
        if (_mnuHome.isPopupMenuVisible()) {
            return;
        }
        log.debug("updateHomeMenu()");
        //update menu
        _mnuHome.removeAll();
        // A null room builds the house-wide switch popup, and null is also what changeRoomTemp
        // reads as the whole house; each add moves the entry out of the popup, so entries from
        // index 1 onward move over until only entry 0 remains.
        JPopupMenu popup = PopupUtil.createTempSwitch(null, this);
        while (popup.getComponentCount() > 1) {
            _mnuHome.add(popup.getComponents()[1]);
        }
    }

    @Override
    public void changeRoomTemp(IRoom caller, Order order) {
        List<IRoom> affectedRooms = new LinkedList<IRoom>();
        if (caller == null) {
            log.debug("changeRoomTemp(HOUSE, " + order + ")");
        } else {
            log.debug("changeRoomTemp(" + caller.getName() + " [" + caller.getId() + "] " + order + ")");
            affectedRooms.add(caller);
        }

        if (caller == null) {
            for (RoomPanel p : _lstRoomPanels) {
                if (p instanceof RealRoomPanel &&                                   //is it a real room at all
                        !affectedRooms.contains(p.getRoom()) &&                      //if it is not yet part of the call list
                        (!Settings.getBoolean("export.pumproom.enable", false) ||                      //and it is not excluded due to pump export
                                Settings.getInt("export.pumproom.roomid", Integer.MIN_VALUE) != p.getRoom().getId())) {
                    affectedRooms.add(p.getRoom());
                }
            }
        }

        // Each affected room gets its own command, and the single worker sends them one after
        // another.
        switch (order.getTargetMode()) {
            case AUTO:
                for (IRoom r : affectedRooms) {
                    executeCommand(new SetRoomAutoMode(r.getId()));
                }
                break;
            case PERMAMENT:
                for (IRoom r : affectedRooms) {
                    executeCommand(new SetRoomPermanentMode(r.getId(), getResolvedTemperature(r, order)));
                }
                break;
            case TEMPORARY:
                for (IRoom r : affectedRooms) {
                    executeCommand(new SetRoomTemporaryMode(r.getId(), getResolvedTemperature(r, order), order.getSetpoint()));
                }
                break;
            case TEMPORARY_AUTO:
                for (IRoom r : affectedRooms) {
                    executeCommand(new SetRoomAutoModeWithTemperature(r.getId(), getResolvedTemperature(r, order)));
                }
                break;
            default:
                // An unknown mode is only logged and nothing is sent.
                log.error("Unknown target mode: " + order);
        }
    }

    /**
     * Sentinels in the order: Order.COMFORT_TEMP selects the room's comfort temperature,
     * Order.ECO_TEMP (the smallest positive double, not a negative number) selects its eco
     * temperature; any other value is used as given.
     */
    private double getResolvedTemperature(IRoom r, Order order) {
        // Exact comparison, so only an order carrying the constant itself matches; e.g. a room
        // with comfort temperature 21.0 and an order carrying COMFORT_TEMP yields 21.0.
        if (order.getTemperature() == Order.COMFORT_TEMP) {
            return r.getComfortTemperature();
        }
        if (order.getTemperature() == Order.ECO_TEMP) {
            return r.getEcoTemperature();
        }
        return order.getTemperature();
    }

    /**
     * A concurrent queue, so executeCommand can add futures while hasActiveTasks iterates and
     * removes; package-private.
     */
    ConcurrentLinkedQueue<Future<?>> _clientCommands = new ConcurrentLinkedQueue<Future<?>>();
    private JFrame _settingsFrame;
    private JFrame _logFrame;

    /**
     * Prunes finished futures while it counts and returns true while any command is still waiting
     * or running; synchronized so pruning and the emptiness check happen together.
     */
    public synchronized boolean hasActiveTasks() {
        log.debug("hasActiveTasks() " + _clientCommands.size());
        Iterator<Future<?>> iterator = _clientCommands.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDone()) {
                iterator.remove();
            }
        }
        log.debug("hasActiveTasks() = " + _clientCommands.size());
        return !_clientCommands.isEmpty();
    }

    public void executeCommand(final ClientCommand command) {
        // Called off the event thread, it reposts itself there and returns at once, so commands
        // are described and queued in event-thread order.
        if (!EventQueue.isDispatchThread()) {
            log.warn("Please be so kind and call executeCommand(...) on the EDT :)");
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    executeCommand(command);
                }
            });
            return;
        }

        // The description is built from the last known state, and the same text is used for the
        // log and the badge.
        final String description = Utils.toString(command, _connection.getLastState());
        log.info("Enqueue: " + command.getClass() + "/" + description);
        final NotificationBadge badge = NotificationFactory.createSimpleBadge(description);
        // The worker posts the badge, waits for the connection, sends the command, keeps the badge
        // three seconds more, then removes it on the event thread; the future is kept for
        // hasActiveTasks.
        _clientCommands.offer(_exec.submit(new Runnable() {
            public void run() {
                log.debug("Prepare execute: " + description);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        _notificationController.addBadge(badge);
                    }
                });
                // Loops until the connection is up and no disconnect is pending, checking once a
                // second.
                while (!_connection.isConnected() || _connection.isDisconnectPending()) {
                    Utils.sleep(1);
                }
                log.debug("Execute: " + description);
                _connection.execute(command);
                log.debug("Executed: " + description);
                Utils.sleep(3);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        _notificationController.removeBadge(badge);
                        badge.setTimeoutValue(0);
                    }
                });
            }
        }));
    }

    public NotificationController getNotificationController() {
        return _notificationController;
    }

    public BuddyConnection getConnection() {
        return _connection;
    }


    /**
     * Standalone start: configures prerequisites, connects before any UI exists, then builds and
     * shows the frame on the event thread as buildFrame requires.
     */
    public static void main(String[] args) throws Exception {
        Prerequisites.config();

        final BuddyConnection c = new LiveCubeConnection("192.168.178.21", LoginWindowBuilder.DEFAULT_PORT_LEGACY);
        c.connect();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MainWindowBuilder(c).buildFrame().setVisible(true);
            }
        });
    }

    public void openSettings() {
        // Only one settings window at a time: an open one is shown again and raised, and a new one
        // is refused while commands are pending.
        if (_settingsFrame != null) {
            _settingsFrame.setVisible(true);
            _settingsFrame.toFront();
            return;
        }
        if (hasActiveTasks()) {
            JOptionPane.showMessageDialog(
                    _frame,
                    "Es werden zur Zeit Änderungen an den MAX!Cube gesendet. Die Einstellungen können " +
                            "erst wieder bearbeitet werden wenn diese ausgeführt wurden.",
                    "Bitte warten",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        final SettingsWindowBuilder settingsBuilder = new SettingsWindowBuilder(_connection);
        _settingsFrame = settingsBuilder.buildFrame();
        _settingsFrame.setLocationRelativeTo(_frame);
        _settingsFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                // On close the listener detaches and the field is cleared so the next call builds
                // a fresh window; autostart errors are shown, rooms and title are rebuilt from the
                // new settings, and the gathered change commands are queued.
                we.getWindow().removeWindowListener(this);
                _settingsFrame = null;
                try {
                    Utils.checkAutostartSetting();
                } catch (Exception e) {
                    log.error("Error storing settings", e);
                    JOptionPane.showMessageDialog(_frame, "Fehler beim Speichern der Einstellungen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                }
                initRooms();
                updateTitle();
                //Send commands to MAX!Cube if any
                List<ClientCommand> cmds = settingsBuilder.getChangeCommands();
                for (ClientCommand cmd : cmds) {
                    executeCommand(cmd);
                }
            }
        });
        _settingsFrame.setVisible(true);

    }

    public void openLogViewer() {
        if (_logFrame != null) {
            _logFrame.setVisible(true);
            _logFrame.toFront();
            return;
        }
        LogViewerBuilder logviewBuilder = new LogViewerBuilder();
        _logFrame = logviewBuilder.buildFrame();
        // A null parent centres the log window on the screen.
        _logFrame.setLocationRelativeTo(null);
        _logFrame.setVisible(true);
        _logFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                e.getWindow().removeWindowListener(this);
                // Cleared so the next openLogViewer builds a new viewer.
                _logFrame = null;
            }
        });
    }

    public void exit() {
        log.info("exit()");
        // A daemon watchdog: if the JVM is still running eight seconds later it calls System.exit,
        // while its daemon status lets the JVM end earlier without waiting for it.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                Utils.sleep(8);
                log.warn("Forcing shutdown");
                System.exit(0);
            }
        });
        t.setDaemon(true);
        t.start();
        // shutdown lets commands already submitted finish but accepts no new ones, so pending
        // commands get until the watchdog fires.
        _exec.shutdown();
        _connection.close();
        _notificationController.stop();
        _uiRefresh.stop();
        // Each field is read into a local first because dispose leads to the windowClosed handlers
        // that set these fields to null.
        JFrame frame = _logFrame;
        if (frame != null) {
            frame.dispose();
        }
        frame = _settingsFrame;
        if (frame != null) {
            frame.dispose();
        }
        _frame.dispose();
        try {
            // Failures here are ignored, e.g. when the platform has no system tray.
            SystemTray.getSystemTray().remove(MAXBuddy.TRAY);
        } catch (Exception ignorable) {
        }
    }

    /**
     * Brings the hidden window back; its activation then removes the tray-message listener through
     * windowActivated.
     */
    public void show() {
        _frame.setVisible(true);
        _frame.toFront();
    }
}
