/*
 * Shows a room reported by the cube connection in a panel, and keeps that room's warning badges in
 * step with the room's devices. The room is looked up again from the connection's last state on
 * every call, so each refresh sees the latest devices. A refresh first runs the base panel update
 * and then three device scans for battery, radio and open windows. Battery and radio badges live
 * in the main window's notification controller, which all room panels share. Each scan removes
 * this room's badges that no longer apply and then adds a badge for each newly affected device.
 */
package org.teltezo.maxbuddy.ui.room;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RadioState;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IShutterContactDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.MainWindowBuilder;
import org.teltezo.maxbuddy.ui.PopupUtil;
import org.teltezo.maxbuddy.ui.notifications.BatteryWarningBadge;
import org.teltezo.maxbuddy.ui.notifications.NotificationBadge;
import org.teltezo.maxbuddy.ui.notifications.NotificationFactory;
import org.teltezo.maxbuddy.ui.notifications.RadioWarningBadge;

public class RealRoomPanel extends RoomPanel {

    public final static Log log = LogFactory.getLog(RealRoomPanel.class);


    /**
     * Room id used to find this panel's room in each new connection state.
     */
    private final int _roomID;

    /**
     * Gives access to the connection and to the notification controller, which this panel shares
     * with the other room panels.
     */
    private final MainWindowBuilder _main;

    public RealRoomPanel(MainWindowBuilder main, int roomID) {
        _main = main;
        _roomID = roomID;

    }

    @Override
    public JPanel buildPanel() {

        JPanel panel = super.buildPanel();
        // The listener is added after the base panel is built, because the label only exists once
        // the base class has created it.
        _lblCurrentTemp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent ev) {
                // A room without a valid setpoint gets no temperature menu; the room is read at
                // click time, so the check uses the current state.
                if (!getRoom().isSetPointTemperatureValid()) {
                    // no temperature switch for rooms without a valid setpoint
                    return;
                }
                final JPopupMenu popup = PopupUtil.createTempSwitch(getRoom(), _main);

                popup.show(ev.getComponent(), ev.getX(), ev.getY());
            }

        });

        return panel;
    }

    /**
     * Looks the room up in the connection's last state on each call, so callers must not assume
     * two calls return the same object.
     */
    public IRoom getRoom() {
        return Utils.getRoom(_roomID, _main.getConnection().getLastState());
    }

    /**
     * Runs the base refresh first, so the window scan can overwrite the footer icon and text set
     * there.
     */
    @Override
    public void refresh() {
        super.refresh();

        StringBuilder errorMessages = new StringBuilder();
        updateBatteryStatus(errorMessages);
        updateRadioStatus(errorMessages);
        updateWindowIcon();
    }

    private List<IDevice> _previouslyOpenedWindows = new LinkedList<IDevice>();
    /**
     * Collects the shutter contacts that report an open window, shows a warning in the footer, and
     * adds a one-time notification for each newly opened window.
     */
    protected void updateWindowIcon() {
        List<IDevice> windowOpenDevice = new LinkedList<IDevice>();
        for (IDevice d : getRoom().getDevices()) {
            if (!(d.getState() instanceof IShutterContactDeviceState)) {
                continue;
            }

            if ( ((IShutterContactDeviceState) d.getState()).isWindowOpen()) {
                windowOpenDevice.add(d);
            }
        }

        // An open window replaces the footer text and icon set by the base refresh; otherwise only
        // the icon changes, to a clock in temporary mode.
        if (!windowOpenDevice.isEmpty()) {
            _lblFooter.setIcon(Icons.WARN_SMALL);
            _lblFooter.setText("Fenster ge\u00f6ffnet!");
        } else {
            _lblFooter.setIcon(getRoom().getControlMode() == RoomControlMode.Temporary ? Icons.CLOCK  : Icons.WARN_NONE);
        }

        // Devices already in the list are skipped, and the list is only ever added to, so each
        // device causes at most one window notification for the life of this panel.
        for (IDevice d : windowOpenDevice) {
            if (_previouslyOpenedWindows.contains(d)) {
                // only once per lifecycle
                continue;
            }

            _main.getNotificationController().addBadge(NotificationFactory.createWarning("Fenster ge\u00f6ffnet: " + d.getName(), 0));
            _previouslyOpenedWindows.add(d);
        }

    }


    /**
     * Collects the low-battery devices among the three known device state types; other state types
     * are only logged.
     */
    protected void updateBatteryStatus(StringBuilder errorMessages) {
        List<IDevice> lowBattDevice = new LinkedList<IDevice>();
        for (IDevice d : getRoom().getDevices()) {
            if (d.getState() instanceof IHeatingThermostatDeviceState) {
                if ( ((IHeatingThermostatDeviceState) d.getState()).isBatteryLow()) {
                    lowBattDevice.add(d);
                }
            } else if (d.getState() instanceof IShutterContactDeviceState) {
                if ( ((IShutterContactDeviceState) d.getState()).isBatteryLow()) {
                    lowBattDevice.add(d);
                }
            } else if (d.getState() instanceof IWallMountedThermostatDeviceState) {
                if ( ((IWallMountedThermostatDeviceState) d.getState()).isBatteryLow()) {
                    lowBattDevice.add(d);
                }
            } else {
                log.warn("Unknown device state: " + d + " [" + d.getState().getClass());
            }
        }

        // remove
        for (NotificationBadge b : _main.getNotificationController().getBadges()) {
            // Removal pass: a battery badge is kept only if its device's radio address matches one
            // of this room's current low-battery devices. Example: if device A is low and device B
            // has recovered, B's badge is removed.
            if (!(b instanceof BatteryWarningBadge)) {
                continue;
            }

            // Badges of other rooms are left alone, because every room panel shares the same
            // controller.
            if (((BatteryWarningBadge)b).getRoom().getId() != getRoom().getId()) {
                // badge belongs to a different room
                continue;
            }

            boolean stayAlive = false;
            for (IDevice d : lowBattDevice) {
                stayAlive |= (d.getRadioAddress() == ((BatteryWarningBadge)b).getDevice().getRadioAddress());
            }

            if (!stayAlive) {
                _main.getNotificationController().removeBadge(b);
            }
        }

        // add
        for (IDevice d : lowBattDevice) {
            // Adding pass: a device gets a new badge only if no battery badge with its radio
            // address is present yet. This avoids duplicates across repeated refreshes.
            boolean badgeAlreadyEmitted = false;
            for (NotificationBadge badge : _main.getNotificationController().getBadges()) {
                if (!(badge instanceof BatteryWarningBadge)) {
                    continue;
                }

                // do not re-add badges that are still in place!
                badgeAlreadyEmitted |= (d.getRadioAddress() == ((BatteryWarningBadge)badge).getDevice().getRadioAddress());
            }

            if (!badgeAlreadyEmitted) {
                _main.getNotificationController().addBadge(NotificationFactory.createBatteryWarningBadge(getRoom(), d));
            }
        }


    }

    /**
     * Works like the battery scan, but also counts a device whose radio state is not Ok, whatever
     * its state type.
     */
    protected void updateRadioStatus(StringBuilder errorMessages) {
        List<IDevice> radioError = new LinkedList<IDevice>();
        for (IDevice d : getRoom().getDevices()) {
            // A device that does not respond at all is flagged without looking at its state, which
            // may hold no useful flags.
            if (d.getRadioState() != RadioState.Ok) {
                // device does not respond at all
                radioError.add(d);
                continue;
            }
            if (d.getState() instanceof IHeatingThermostatDeviceState) {
                if ( ((IHeatingThermostatDeviceState) d.getState()).isTransmitError()) {
                    radioError.add(d);
                }
            } else if (d.getState() instanceof IShutterContactDeviceState) {
                if ( ((IShutterContactDeviceState) d.getState()).isTransmitError()) {
                    radioError.add(d);
                }
            } else if (d.getState() instanceof IWallMountedThermostatDeviceState) {
                if ( ((IWallMountedThermostatDeviceState) d.getState()).isTransmitError()) {
                    radioError.add(d);
                }
            } else {
                log.warn("Unknown device state: " + d + " [" + d.getState().getClass());
            }
        }

        // remove
        for (NotificationBadge b : _main.getNotificationController().getBadges()) {
            if (!(b instanceof RadioWarningBadge)) {
                continue;
            }

            // Only badges for this room's id are checked for removal.
            if (((RadioWarningBadge)b).getRoom().getId() != getRoom().getId()) {
                // badge belongs to a different room
                continue;
            }

            // The badge stays only while some current radio-error device has the same radio
            // address.
            boolean stayAlive = false;
            for (IDevice d : radioError) {
                stayAlive |= (d.getRadioAddress() == ((RadioWarningBadge)b).getDevice().getRadioAddress());
            }

            if (!stayAlive) {
                _main.getNotificationController().removeBadge(b);
            }
        }

        // add
        for (IDevice d : radioError) {
            // Checks radio badges of every room for this device's radio address, so an existing
            // badge is never added twice.
            boolean badgeAlreadyEmitted = false;
            for (NotificationBadge badge : _main.getNotificationController().getBadges()) {
                if (!(badge instanceof RadioWarningBadge)) {
                    continue;
                }

                // do not re-add badges that are still in place!
                badgeAlreadyEmitted |= (d.getRadioAddress() == ((RadioWarningBadge)badge).getDevice().getRadioAddress());
            }

            if (!badgeAlreadyEmitted) {
                _main.getNotificationController().addBadge(NotificationFactory.createRadioWarningBadge(getRoom(), d));
            }
        }

    }

}
