/*
 * Keeps a live link to a MAX! Cube. The constructor wires a controller, a gateway and a state
 * factory around one shared MaxCubeStateHolder. internalConnect opens the gateway, reads the Cube
 * clock from the raw header and wraps thermostat states in Advanced subclasses, which refresh then
 * fills from the raw device list. In auto mode, three tasks on the static timer reconnect, refresh
 * and disconnect on a schedule. Two flags coordinate them: execute clears _canDisconnect while it
 * hands a command to the controller, and disconnect waits for it, while _disconnectPending keeps
 * the refresh task idle until the next successful connect.
 */
package org.teltezo.maxbuddy.connection;

import de.eq3.max.al.core.Conversion;
import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.Device;
import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRawCubeState;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.MaxCubeAirtimeStatus;
import de.eq3.max.al.core.cubestate.MaxCubeStateFactory;
import de.eq3.max.al.core.cubestate.MaxCubeStateHolder;
import de.eq3.max.al.core.cubestate.convert.CubeConfigurationSerializer;
import de.eq3.max.al.core.cubestate.convert.DeviceConfigurationSerializer;
import de.eq3.max.al.core.cubestate.convert.DeviceStateSerializer;
import de.eq3.max.al.core.cubestate.convert.MetaDataSerializer;
import de.eq3.max.al.core.cubestate.convert.NewDeviceSerializer;
import de.eq3.max.al.core.cubestate.convert.configuration.DeviceConfiguarationParameterDeserializer;
import de.eq3.max.al.core.cubestate.devices.HeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.WallMountedThermostatDeviceState;
import de.eq3.max.al.core.radiogram.TransmissionRadiogramBuilder;
import de.eq3.max.al.local.ConnectionWatchDog;
import de.eq3.max.al.local.LocalController;
import de.eq3.max.al.local.core.LocalConfiguration;
import de.eq3.max.al.local.remoteproxy.MaxRemoteProxy;
import de.eq3.max.il.local.CubeGateway;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;

public class LiveCubeConnection extends BuddyConnection {

    /** Minimum recommended firmware version of the Cube */
    private static final int COMPATIBLE_FIRMWARE_MIN = 270;

    /* Maximum recommended firmware version of the Cube */
    private static final int COMPATIBLE_FIRMWARE_MAX = 999;

    public final static Log log = LogFactory.getLog(LiveCubeConnection.class);

    /** Scheduler for connection watchdog and daemons */
    public final static Timer SCHEDULER = new Timer("ConnectionScheduler", true);

    /**
     * Receives its gateway, proxy, state holder and state factory through reflection in
     * configure(), not through its own setup.
     */
    private LocalController   _controller = new LocalController();

    private CubeGateway       _gateway    = new CubeGateway();

    /**
     * One holder is shared by the gateway, the state factory, the remote proxy and the controller,
     * so all of them read and write the same Cube state.
     */
    private MaxCubeStateHolder _stateHolder    = new MaxCubeStateHolder();

    private final String      _hostname;
    private final int         _port;

    /**
     * False only while execute is handing a command to the controller; disconnect() polls it once
     * a second before it closes the gateway.
     */
    private final AtomicBoolean _canDisconnect = new AtomicBoolean(true);
    /**
     * Set by disconnect() and cleared only at the end of a successful internalConnect, so the
     * refresh task stays idle from a disconnect until the next reconnect.
     */
    private final AtomicBoolean _disconnectPending = new AtomicBoolean(false);
    /**
     * Milliseconds of the last successful connect or refresh, read by isLastConnectOlderThan; it
     * stays 0 before the first one.
     */
    private long              _lastConnection;
    /**
     * Set by close(); each timer task calls cancel() on itself when it sees it.
     */
    private boolean           shutdown = false;
    private final boolean     _autoMode;

    /**
     * Set only by refresh(). It is null until the first refresh succeeds, and both update methods
     * read it.
     */
    private IMaxCubeState     _lastState;

    /**
     * Default ctor.
     */
    public LiveCubeConnection(String hostname, int port) throws Exception {
        // With autoMode true, the watchdog, disconnect and refresh tasks are scheduled on the
        // first successful connect.
        this(hostname, port, true);
    }

    /**
     * AutoMode will enable connection watchdog and connection and state age
     * keepers.
     */
    public LiveCubeConnection(String hostname, int port, boolean autoMode)
                    throws Exception {
        log.info("LiveCubeConnection(" + hostname + ", " + port + ", "
                        + autoMode + ")");
        _autoMode = autoMode;
        _hostname = hostname;
        _port = port;

        // Any reflection failure in configure, such as a field name missing from the library
        // class, propagates out of the constructor.
        configure(port);
    }

    /**
     * Configures the different components that make up the communication to the
     * Cube.
     */
    private void configure(final int port) throws Exception {
        // Configure controller
        LocalConfiguration config = new LocalConfiguration() {
            @Override
            public int getConnectionPort(String ip) {
                // Every address maps to the single port given to the constructor.
                return port;
            }
        };
        config.setCubeScanTime(1800);
        config.setMetadataBlockSize(1900);
        config.setInclusionModeTimeoutSeconds(60);
        config.setConnectionCommandQueueCapacity(5);
        config.setLookupServiceEnabled(true);
        // The idle, connect and socket timeouts are given in milliseconds: 60, 20 and 30 seconds.
        config.setCubeIdleTimeout(60 * 1000L);
        config.setConnectionConnectTimeout(20 * 1000);
        config.setConnectionSocketTimeout(30 * 1000);
        // Override firmware version
        Field field = LocalConfiguration.class
                        .getDeclaredField("leastCompatibleFirmwareVersion");
        // The firmware bounds are written by reflection into private fields, set to
        // COMPATIBLE_FIRMWARE_MIN and COMPATIBLE_FIRMWARE_MAX.
        field.setAccessible(true);
        field.set(config, COMPATIBLE_FIRMWARE_MIN);
        field = LocalConfiguration.class
                        .getDeclaredField("latestCubeFirmwareVersion");
        field.setAccessible(true);
        field.set(config, COMPATIBLE_FIRMWARE_MAX);

        // Configure gateway
        field = CubeGateway.class.getDeclaredField("localConfiguration");
        field.setAccessible(true);
        field.set(_gateway, config);
        // The gateway starts with an empty airtime status object, which getDutyCycle reads
        // alongside the holder's.
        field = CubeGateway.class.getDeclaredField("actualAirtimeStatus");
        field.setAccessible(true);
        field.set(_gateway, new MaxCubeAirtimeStatus());

        // Configure state holder
        field = CubeGateway.class.getDeclaredField("cubeStateHolder");
        field.setAccessible(true);
        field.set(_gateway, _stateHolder);

        DeviceConfigurationSerializer devConfig = new DeviceConfigurationSerializer();
        devConfig
                        .setParameterDeserializer(new DeviceConfiguarationParameterDeserializer());

        // The factory gets the shared holder and one serializer for each kind of Cube data,
        // including the device configuration serializer built above.
        MaxCubeStateFactory cubeStateFactory = new MaxCubeStateFactory();
        cubeStateFactory.setMetadataSerializer(new MetaDataSerializer());
        cubeStateFactory.setCubeStateHolder(_stateHolder);
        cubeStateFactory.setDeviceConfigurationSerializer(devConfig);
        cubeStateFactory
                        .setCubeConfigurationSerializer(new CubeConfigurationSerializer());
        cubeStateFactory.setDeviceStateSerializer(new DeviceStateSerializer());
        cubeStateFactory.setNewDeviceSerializer(new NewDeviceSerializer());

        // The controller's collaborators are injected the same way. Its gateway, remote proxy and
        // state factory all share _stateHolder, and the proxy shares the configuration with the
        // gateway.
        field = LocalController.class.getDeclaredField("cubeGateway");
        field.setAccessible(true);
        field.set(_controller, _gateway);
        field = LocalController.class.getDeclaredField("connectionWatchDog");
        field.setAccessible(true);
        field.set(_controller, new ConnectionWatchDog());
        MaxRemoteProxy proxy = new MaxRemoteProxy();
        // The proxy sends through the same gateway the controller uses.
        proxy.setIntegrationService(_gateway);
        proxy.setConfiguration(config);
        proxy.setMaxCubeStateHolder(_stateHolder);
        field = LocalController.class.getDeclaredField("remoteProxy");
        field.setAccessible(true);
        field.set(_controller, proxy);
        field = LocalController.class.getDeclaredField("radiogramBuilder");
        field.setAccessible(true);
        field.set(_controller, new TransmissionRadiogramBuilder());
        field = LocalController.class.getDeclaredField("cubeStateHolder");
        field.setAccessible(true);
        field.set(_controller, _stateHolder);
        field = LocalController.class.getDeclaredField("cubeStateFactory");
        field.setAccessible(true);
        field.set(_controller, cubeStateFactory);

    }

    /**
     * Connect to the Cube.
     */
    @Override
    public void connect() throws IOException {
        // Whether the background tasks start is decided by the autoMode flag given at
        // construction.
        internalConnect(_autoMode);
    }

    /**
     * Connects to the Cube if not yet connected, reads the Cube time and
     * optionally starts the watchdog and refresh schedulers.
     */
    public synchronized void internalConnect(boolean runSchedulers)
                    throws IOException {
        try {
            // This returns at once when already connected, so the reconnect task can call it on
            // every run. The method is synchronized on this, the same monitor that execute waits
            // on.
            if (isConnected()) {
                return;
            }

            log.debug("controller connect...");

            _gateway.connect(_hostname);

            log.debug("gateway fetchMaxCubeState()");

            // Fetch initial state to get date and time
            IMaxCubeState state = _gateway.fetchMaxCubeState();
            if (state == null) {
                // If the gateway returns no state, the controller's current Cube state is used to
                // read the header instead.
                log.warn("Null state!");
                state = _controller.cubeState();
            }

            log.debug("getRawState().getHeader()");

            String header = state.getRawState().getHeader();
            StringTokenizer strTok = new StringTokenizer(header, ",");
            // The header is comma-separated. The first seven fields are skipped, and the eighth
            // and ninth hold the date and the time. A header with fewer fields throws
            // NoSuchElementException, which ends up as an IOException.
            strTok.nextToken();
            strTok.nextToken();
            strTok.nextToken();
            strTok.nextToken();
            strTok.nextToken();
            strTok.nextToken();
            strTok.nextToken();
            String dt = strTok.nextToken(); // Date, format yymmdd
            String tm = strTok.nextToken(); // Time, format hhmm

            // Each two-character pair is decoded as hex, printed in decimal and padded to two
            // digits. For example, dt "0f030b" gives year 2015, month 03 and day 11, and tm "0e05"
            // gives 14:05.
            String year = "20" + String.valueOf(Long.decode("0x"
                            + dt.substring(0, 2)));
            String month = String.valueOf(Long.decode("0x"
                            + dt.substring(2, 4)));
            month = (month.length() == 1 ? "0" : "") + month;
            String day = String.valueOf(Long.decode("0x"
                            + dt.substring(4, 6)));
            day = (day.length() == 1 ? "0" : "") + day;
            String hour = String.valueOf(Long.decode("0x"
                            + tm.substring(0, 2)));
            hour = (hour.length() == 1 ? "0" : "") + hour;
            String minute = String.valueOf(Long.decode("0x"
                            + tm.substring(2, 4)));
            minute = (minute.length() == 1 ? "0" : "") + minute;

            String fullDate = day + "." + month + "." + year;
            String fullTime = hour + ":" + minute;

            // Both strings are parsed with the default locale's short time and medium date
            // formats; text that does not match throws ParseException.
            Date time = DateFormat.getTimeInstance(DateFormat.SHORT).parse(
                            fullTime);
            Date date = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(
                            fullDate);

            Calendar cal = Calendar.getInstance();
            // Only the calendar fields are copied into _cubeTime. The copy runs under its monitor,
            // the same lock getCubeTime takes, so a reader sees either the old or the new time.
            synchronized (_cubeTime) {
                cal.setTime(time);
                _cubeTime.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                _cubeTime.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                cal.setTime(date);
                _cubeTime.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
                _cubeTime.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                _cubeTime.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            }

            log.debug("refresh()");

            // refresh loads _lastState and runs both update methods; it logs errors instead of
            // throwing them.
            refresh();

            log.debug("controller.cubeState()");

            state = _controller.cubeState();

            log.info("Connection established, serial: "
                            + state.getSerialNumber() + ", fw: "
                            + state.getFirmwareVersion());

            // Each plain heating or wall thermostat state is replaced with its Advanced subclass
            // by writing Device.state directly, because the update methods only touch Advanced
            // states. States that are already wrapped are skipped, so a reconnect does not wrap
            // them twice.
            for (IRoom r : state.getRooms()) {
                for (IDevice d : r.getDevices()) {
                    if (d.getState() instanceof HeatingThermostatDeviceState
                                    && !(d.getState() instanceof AdvancedHeatingDeviceState)) {
                        log.debug("Hacking AdvancedHeatingDeviceState @ "
                                        + d.getName());
                        Field field = Device.class.getDeclaredField("state");
                        field.setAccessible(true);
                        field.set(d, new AdvancedHeatingDeviceState(
                                        (HeatingThermostatDeviceState) d
                                                        .getState()));
                    } else if (d.getState() instanceof WallMountedThermostatDeviceState
                                    && !(d.getState() instanceof AdvancedWallThermostatDeviceState)) {
                        log.debug("Hacking AdvancedWallThermostatDeviceState @ "
                                        + d.getName());
                        Field field = Device.class.getDeclaredField("state");
                        field.setAccessible(true);
                        field.set(d,
                                        new AdvancedWallThermostatDeviceState(
                                                        (WallMountedThermostatDeviceState) d
                                                                        .getState()));
                    }
                }
            }

            // These run again after wrapping, because the refresh above could only write into
            // states that were already wrapped. If that refresh failed on a first connect,
            // _lastState is still null, these throw, and the connect fails.
            updateWallThermostatTemperatures();
            updateRadiatorThermostatTemperatures();

            if (runSchedulers) {
                log.info("DUMP SYSTEM");
                for (IRoom room : getLastState().getRooms()) {
                    log.info("Room: " + room.getName() + " (" + room.getId() + ")");
                    for (IDevice device : room.getDevices()) {
                        log.info("Device: " + device.getName() + " (" + device.getDeviceType() + " | " + device.getSerialNumber() + " | "
                                        + device.getRadioAddress() + " | " + device.getFirmwareVersion() + ")");
                    }
                }

                log.debug("Scheduling watchdogs...");

                // All three tasks run on the one daemon thread of SCHEDULER. The reconnect check
                // starts after 15 s and repeats every connection.reconnect seconds (default 15).
                // The disconnect check runs every 5 s, and refresh starts after 2 s and repeats
                // every connection.refresh seconds (default 8).
                SCHEDULER.schedule(createConnectTask(), 15000,
                                Settings.getInt("connection.reconnect", 15) * 1000L);

                SCHEDULER.schedule(createDisconnectTask(), 5000, 5000);

                // Continuously refresh the state
                log.debug("Scheduling refresh daemon...");

                SCHEDULER.schedule(createRefreshTask(), 2000,
                                Settings.getInt("connection.refresh", 8) * 1000L);
            }

            // Reached only on success. Clearing the flag set by disconnect() lets the refresh task
            // resume.
            _lastConnection = System.currentTimeMillis();
            _disconnectPending.set(false);
        } catch (Exception ex) {
            log.error("Error during connect()", ex);
            // Every failure in the steps above, parse errors included, is rethrown as an
            // IOException that keeps the cause.
            throw new IOException("Connect failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates a TimerTask that will keep the connection to the Cube alive and
     * update the state from time to time.
     */
    private TimerTask createRefreshTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (shutdown) {
                    // cancel() stops later runs of this task.
                    cancel();
                }
                // We're connected and we don't want to disconnect, so we keep
                // the connection alive and refresh
                if (isConnected() && !isDisconnectPending()) {
                    refresh();
                }
            }
        };
    }

    /**
     * Disconnection watchdog, disconnects from the Cube periodically.
     */
    private TimerTask createDisconnectTask() {
        return new TimerTask() {
            // Counting starts when the task is created. Since the check runs every 5 s, a
            // disconnect happens 120 to 125 s after the previous one with the default
            // connection.disconnect of 120.
            private long lastReconnect = System.currentTimeMillis();

            @Override
            public void run() {
                if (shutdown) {
                    cancel();
                }

                // Do not disconnect yet
                if ((System.currentTimeMillis() - lastReconnect) < Settings.getInt("connection.disconnect", 120) * 1000L) {
                    return;
                }

                // Seems we need to do something...
                disconnect();

                // The reset happens after disconnect() returns, which includes any wait for a
                // command in progress. It also happens when the connection was already down.
                lastReconnect = System.currentTimeMillis();
            }
        };
    }

    /**
     * Connection (re)established watchdog.
     */
    private TimerTask createConnectTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // After close() this run ends here too, so the closed connection stays closed.
                if (shutdown) {
                    cancel();
                    return;
                }
                // Connect to the Cube if we're not there
                if (!isConnected()) {
                    log.debug("ConnectionWatchdog:connect()");
                    try {
                        // Passing false keeps a reconnect from scheduling a second set of tasks.
                        // Errors are logged, and the next run tries again.
                        internalConnect(false);
                    } catch (IOException e) {
                        log.error("Connection error", e);
                    }
                }
            }
        };
    }

    /**
     * Prepare for disconnect, set the disconnect pending flag, wait until no
     * command is running, then disconnect the gateway.
     */
    private void disconnect() {
        // There is nothing to wait for when the gateway is already disconnected.
        if (!isConnected()) {
            return;
        }

        try {
            log.debug("disconnect()");
            // The flag is set before the wait, so the refresh task stops refreshing while the wait
            // lasts.
            _disconnectPending.set(true);

            // Polls once a second until execute has handed over its command. This blocks the
            // shared timer thread, so the other tasks are delayed until it ends.
            do {
                Utils.sleep(1.0);    // 1 second
            }
            while (!_canDisconnect.get());

            _gateway.disconnect();

        } catch (Exception e) {
            log.error("Error in disconnect()", e);
        }
    }

    @Override
    public boolean isDisconnectPending() {
        return _disconnectPending.get();
    }

    @Override
    public boolean isConnected() {
        // Any test of connection state goes through the gateway's own view.
        return _gateway != null && _gateway.isConnected();
    }

    @Override
    public Date getCubeTime() {
        // Takes the same lock internalConnect holds while it writes the fields, and returns a new
        // Date built from _cubeTime.
        synchronized (_cubeTime) {
            return _cubeTime.getTime() ;
        }
    }

    @Override
    public int getDutyCycle() {
        MaxCubeAirtimeStatus gatewayAirtime = _gateway.getActualAirtimeStatus();
        MaxCubeAirtimeStatus holderAirtime = _stateHolder.getActualAirtimeStatus();
        // Returns the higher duty cycle of the gateway's and the holder's airtime status, counting
        // a missing one as 0. For example, 30 and null give 30, and both null give 0.
        if (gatewayAirtime == null && holderAirtime == null) {
            return 0;
        }
        int gatewayDutyCycle = (gatewayAirtime == null ? 0 : gatewayAirtime.getDutyCycle());
        int holderDutyCycle = (holderAirtime == null ? 0 : holderAirtime.getDutyCycle());
        return Math.max(gatewayDutyCycle, holderDutyCycle);
    }

    @Override
    public IMaxCubeState getLastState() {
        return _lastState;
    }

    @Override
    public String getHostname() {
        return _hostname;
    }

    @Override
    public int getPort() {
        return _port;
    }

    /**
     * @return A freshly updated CUBE state.
     */
    @Override
    public IMaxCubeState refresh() {
        try {
            // Takes a fresh state from the controller. The two update methods then patch values
            // from the raw device list into its Advanced states, each in its own try, so one
            // failing does not skip the other.
            _lastState = _controller.getMaxCubeState();

            try {
                updateRadiatorThermostatTemperatures();
            } catch (Exception ex) {
                log.error("Error in updateRadiatorThermostatTemperatures()", ex);
            }

            try {
                updateWallThermostatTemperatures();
            } catch (Exception ex) {
                log.error("Error in updateWallThermostatTemperatures()", ex);
            }

            // Set only when getMaxCubeState succeeded. On failure, _lastState keeps its previous
            // value and is returned.
            _lastConnection = System.currentTimeMillis();
        } catch (Exception ex) {
            log.error("Error during refresh()", ex);
        }

        return _lastState;
    }

    /**
     * Reads the measured temperatures of the wall thermostats from the raw
     * device list.
     */
    private void updateWallThermostatTemperatures() {
        log.debug("updateWallThermostatTemperatures()");
        IRawCubeState rawState = _lastState.getRawState();
        String deviceList = rawState.getDeviceList();
        // The Base64-decoded device list is a run of records, each a length byte followed by that
        // many bytes. The radio address is read from offset 3 of the record.
        ByteBuffer bb = ByteBuffer.wrap(Base64.decodeBase64(deviceList));
        while (bb.remaining() > 0) {
            int len = bb.get();
            byte[] struct = new byte[len];
            bb.get(struct);
            int radio = Conversion.parseInteger(struct, 3);
            for (IRoom room : _lastState.getRooms()) {
                for (IDevice d : room.getDevices()) {
                    // Every device in every room is checked for each record; only wall thermostats
                    // with this radio address and an Advanced state are updated.
                    if (d.getDeviceType() == DeviceType.WallMountedThermostat
                                    && d.getRadioAddress() == radio
                                    && d.getState() instanceof AdvancedWallThermostatDeviceState) {
                        ByteBuffer bbs = ByteBuffer.wrap(struct);
                        int soll = Conversion.toUnsignedByte(bbs.get(7));
                        int ist = Conversion.toUnsignedByte(bbs.get(11));
                        // Top bit of byte 7 set adds 256 before scaling; e.g. byte 11 = 0x10 (16)
                        // gives 1.6, or 27.2 with the bit set.
                        if (soll >= 128) {
                            ist += 256;
                        }
                        ((AdvancedWallThermostatDeviceState) d.getState())
                                        .setTemperature(ist / 10.0);
                    }
                }
            }
        }
    }

    /**
     * Reads valve positions and measured temperatures of the radiator
     * thermostats from the raw device list.
     */
    private void updateRadiatorThermostatTemperatures() {
        log.debug("updateRadiatorThermostatTemperatures()");

        IRawCubeState rawState = _lastState.getRawState();
        String deviceList = rawState.getDeviceList();

        // Uses the same record walk as the wall thermostat update.
        ByteBuffer bb = ByteBuffer.wrap(Base64.decodeBase64(deviceList));
        while (bb.remaining() > 0) {
            int len = bb.get();
            byte[] struct = new byte[len];
            bb.get(struct);
            int radio = Conversion.parseInteger(struct, 3);
            for (IRoom room : _lastState.getRooms()) {
                for (IDevice d : room.getDevices()) {
                    if (d.getDeviceType() == DeviceType.HeatingThermostat
                                    && d.getRadioAddress() == radio
                                    && d.getState() instanceof AdvancedHeatingDeviceState) {

                        ByteBuffer bbs = ByteBuffer.wrap(struct);
                        AdvancedHeatingDeviceState s = (AdvancedHeatingDeviceState) d
                                        .getState();

                        /* byte 7: valve position */
                        int valvePosition = Conversion.toUnsignedByte(bbs
                                        .get(6));
                        // The valve position comes from index 6 of the record. The change flag is
                        // taken before the new value is stored, so it can mark a new measurement
                        // below.
                        boolean valvePositionChanged = valvePosition != s.getValvePosition();
                        s.setValvePosition(valvePosition);

                        /*
                         * the measured temperature is not taken over in
                         * temporary mode
                         */
                        if (s.getRoomControlMode() == de.eq3.max.al.core.cubestate.RoomControlMode.Temporary) {
                            // This skips only the temperature part for this device; its valve
                            // position has already been stored.
                            continue;
                        }

                        bbs.rewind();

                        int temperatureHighByte = Conversion.toUnsignedByte(bbs.get(8));
                        // Tenths of a degree; byte 8 equal to 1 adds 256. E.g. byte 9 = 0xD2 (210)
                        // gives 21.0, or 46.6 with byte 8 = 1.
                        int ist = Conversion.toUnsignedByte(bbs.get(9));

                        if (temperatureHighByte == 1) {
                            ist += 256.0;
                        }

                        double dIst = ist / 10.0;

                        // Subtracts the device's temperature offset when honor.offset is true (the
                        // default). For example, a reading of 21.5 with an offset of 0.5 gives
                        // 21.0.
                        double dIstNorm = dIst - (Settings.getBoolean("honor.offset", true) ? s.getTemperatureOffset() : 0);

                        // If any device in the same room has a wall thermostat state, the raw
                        // reading is used and the offset is ignored.
                        for (IDevice t : room.getDevices()) {
                            if (t.getState() instanceof IWallMountedThermostatDeviceState) {
                                // Remove temperatureoffset for thermostats
                                dIstNorm = dIst;
                            }
                        }

                        // A reading of 0.1 or less is ignored and keeps the previous measured
                        // temperature. The timestamp moves only when the valve position or the
                        // temperature changed, so 21.0 followed by 21.0 with the same valve leaves
                        // it alone.
                        if (dIst > 0.1) {
                            if (valvePositionChanged || dIstNorm != s.getMeasuredTemperature()) {
                                s.setLastMeasurementUpdate(System.currentTimeMillis());
                            }
                            s.setMeasuredTemperature(dIstNorm);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isLastConnectOlderThan(long time, TimeUnit unit) {
        // For example, 5 MINUTES is true when the last connect or refresh is more than 300000 ms
        // ago. It is also true before any connection, because _lastConnection is then 0.
        return (System.currentTimeMillis() - _lastConnection) > unit.toMillis(time);
    }

    /**
     * Schedule a command to be run
     */
    @Override
    public synchronized void execute(final ClientCommand cmd) {
        // Cleared first, so a disconnect starting now waits until the command has been handed
        // over.
        _canDisconnect.set(false);
        // Blocks the caller, with no time limit, until a reconnect succeeds.
        while (!isConnected()) {
            try { wait(1000); } catch (InterruptedException e) { }  // Wait for a connection; frees the lock for internalConnect
        }
        // The command is handed over as a single-element list.
        _controller.setClientCommand(Arrays.asList(cmd));
        _canDisconnect.set(true);
    }

    @Override
    public void close() {
        // Stops the scheduled tasks at their next run and the cube clock; errors while
        // disconnecting are ignored so both parts are always attempted.
        shutdown = true;
        _clock.cancel();
        try {
            _gateway.disconnect();
        } catch (Exception ex) {

        }
        try {
            _controller.disconnect();
        } catch (Exception ex) {

        }
    }
}
