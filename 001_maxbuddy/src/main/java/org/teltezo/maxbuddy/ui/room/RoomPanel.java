/*
 * Builds and refreshes a Swing panel for one heating room: the current or target temperature in
 * the centre, a status line above and a footer below. The subclass supplies the room through
 * getRoom, which every refresh reads again. buildPanel must run before refresh, because refresh
 * writes into the labels it creates. refresh looks up the room's temperature sensor and shows the
 * measured temperature with a trend icon when there is one. Without a sensor it shows the setpoint
 * instead. It then fills the footer with the next scheduled switch and the header with the
 * setpoint, valve and humidity summary.
 */
package org.teltezo.maxbuddy.ui.room;

import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.RoomControlMode;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.UIUtils;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.AdvancedHeatingDeviceState;
import org.teltezo.maxbuddy.connection.AdvancedWallThermostatDeviceState;
import org.teltezo.maxbuddy.measurements.TemperatureMeasurement;
import org.teltezo.maxbuddy.profile.ProfileUtil;
import org.teltezo.maxbuddy.ui.IRoomPanel;
import org.jdesktop.swingx.JXTitledPanel;

public abstract class RoomPanel implements IRoomPanel {

    public final static Log log = LogFactory.getLog(RoomPanel.class);

    /**
     * Labels are protected so subclasses can add listeners or overwrite their text after the base
     * refresh.
     */
    protected JLabel _lblCurrentTemp;
    protected JLabel _lblHeader;
    protected JLabel _lblFooter;
    /**
     * Sensor found for the room on the last refresh; null when the room has none.
     */
    protected TemperatureMeasurement _sensor;
    protected JXTitledPanel _header;

    /**
     * Timestamp of the last sensor reading that went into the trend history, or zero before the
     * first one.
     */
    private long _lastTempUpdate = 0L;
    private ImageIcon _currentTrend = Icons.TEMP_STEADY;
    /**
     * Up to four past temperatures, with the newest first, that the trend is compared against.
     */
    private LinkedList<Double> _measuredTempHistory = new LinkedList<>();

    public RoomPanel() {
    }

    /**
     * Creates the three labels and lays them out; the labels are stored in fields that refresh
     * depends on.
     */
    public JPanel buildPanel() {


        // placeholder texts fix the preferred label sizes
        _lblCurrentTemp = new JLabel("WWWWWW");

        // The font is set before the preferred size is read, so the fixed size fits the large 28pt
        // text.
        _lblCurrentTemp.setFont(UIUtils.FONT_BOLD.deriveFont(28.0f));
        _lblCurrentTemp.setPreferredSize(_lblCurrentTemp.getPreferredSize());

        _lblHeader = new JLabel("Ziel: WWWWW | Ventil WWW% ge\u00f6ffnet | rel.LF: WWW%");

        _lblHeader.setPreferredSize(_lblHeader.getPreferredSize());

        _lblFooter = new JLabel();


        JPanel roomPanel = new JPanel(new BorderLayout(0, 0));
        roomPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        roomPanel.add(_lblHeader, BorderLayout.NORTH);
        roomPanel.add(_lblCurrentTemp, BorderLayout.CENTER);
        roomPanel.add(_lblFooter, BorderLayout.SOUTH);

        return roomPanel;
    }

    @Override
    public void refresh() {
        // The sensor is looked up again on each refresh, so a sensor added or removed later is
        // picked up.
        _sensor = Utils.getTemperatureSensorForRoom(getRoom());

        // Resets icon, tooltip and footer so nothing from the previous refresh stays visible.
        _lblCurrentTemp.setIcon(Icons.TEMP_STEADY); // clear errors
        _lblCurrentTemp.setToolTipText(null);
        _lblFooter.setText(" ");
        _lblFooter.setIcon(Icons.WARN_NONE);

        if (_sensor == null) {
            refreshNoSensor();
        } else {
            refreshWithSensor();
        }

        // Rooms with a heating thermostat show the next scheduled switch in the footer.
        if (hasThermostat()) {
            _lblFooter.setText(getNextSwitchpointString(getRoom()));
            _lblFooter.setIcon(Icons.WARN_SMALL);
        }

        updateStatusline();
    }

    /**
     * Updates the trend first, so the icon set on the label is the one just computed.
     */
    protected void refreshWithSensor() {
        updateTrend(_sensor);

        _lblCurrentTemp.setToolTipText(createThermostatsTooltip());
        _lblCurrentTemp.setIcon(_currentTrend);

        _lblCurrentTemp.setText(Utils.TF.format(_sensor.getTemperature()) + "\u00b0C");
    }


    /**
     * Lists wall thermostat temperatures first and falls back to heating thermostats only when
     * none exist. Returns null when there are no such devices, which clears the tooltip.
     */
    private String createThermostatsTooltip() {
        StringBuilder sb = new StringBuilder();
        // devices
        IRoom room = getRoom();
        for (IDevice device : room.getDevices()) {
            if (device.getState() instanceof AdvancedWallThermostatDeviceState) {
                AdvancedWallThermostatDeviceState state = (AdvancedWallThermostatDeviceState) device.getState();
                sb.append(device.getName()).append(": ").append(Utils.TF.format(state.getTemperature())+"\u00b0C").append("<br/>");
            }
        }

        if (sb.length() == 0) {
            // not found -> try advanced thermostats
            for (IDevice device : room.getDevices()) {
                if (device.getState() instanceof AdvancedHeatingDeviceState) {
                    AdvancedHeatingDeviceState state = (AdvancedHeatingDeviceState) device.getState();
                    sb.append(device.getName()).append(": ");
                    // Readings of 1.0 or less are shown as "?" instead of a temperature and time.
                    if (state.getMeasuredTemperature() > 1.0) {
                        sb.append(Utils.TF.format(state.getMeasuredTemperature())+"\u00b0C");
                        sb.append(" - Stand: "+DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(state.getLastMeasurementUpdate())));
                    } else {
                        sb.append("?");
                    }
                    sb.append("<br/>");
                }
            }
        }

        if (sb.length() == 0)
            return null;

        // The closing tag is appended first and the header is prepended on return, so the result
        // is one HTML string.
        sb.append("</html>");
        return "<html><b>Gemeldete Temperaturen:</b><br/>"+sb.toString();

    }




    private void refreshNoSensor() {
        _lblCurrentTemp.setText(getSetpointTemperature());
    }

    /**
     * Builds a "|"-separated summary: the target temperature (only with a sensor, since otherwise
     * the centre already shows it), the valve opening and the humidity.
     */
    protected void updateStatusline() {
        _lblHeader.setText("");
        _lblHeader.setIcon(Icons.TEMP_GOOD);

        StringBuilder statusText = new StringBuilder();
        if (hasThermostat()) {
            if (_sensor != null) {
                statusText.append("Ziel: ").append(getSetpointTemperature()).append(" | ");
                if (getRoom().getSetPointTemperature() >= 5.0 && getRoom().getSetPointTemperature() <= 30.0) {
                    _lblHeader.setIcon(Icons.TEMP_GOOD);
                }
            }

            String valvePositions = "";
            int thermostats = 0;
            double avgValvePos = 0.0;
            // Averages valve positions over heating devices. Example: 40% and 60% give 50% and the
            // plural "Ventile"; with no such devices it stays 0.
            for (IDevice d : getRoom().getDevices()) {
                if (d.getState() instanceof AdvancedHeatingDeviceState) {
                    thermostats++;
                    int valvePos = ((AdvancedHeatingDeviceState) d.getState()).getValvePosition();
                    valvePositions += "<br/>"+d.getName()+": "+valvePos+"%";
                    avgValvePos += valvePos;
                }
            }
            if (thermostats > 0) {
                avgValvePos /= thermostats;
            }
            _lblHeader.setToolTipText("<html><b>Ventilstellungen:</b>"+valvePositions+"</html>");
            statusText.append("Ventil");
            if (thermostats > 1) {
                statusText.append("e ");
            } else {
                statusText.append(" ");
            }
            statusText.append(Utils.F.format(avgValvePos)).append("% ge\u00f6ffnet");
            statusText.append(" | ");
        }

        // Humidity is shown only between 0.5 and 100.5, so 0 or out-of-range readings are left
        // out.
        if (_sensor != null && _sensor.getHumidity() > 0.5 && _sensor.getHumidity() < 100.5) { // skip invalid humidity
            statusText.append("rel. LF: ").append(Utils.F.format(_sensor.getHumidity())).append("%");
        }

        String text =  statusText.toString().trim();
        // Removes the trailing separator left when the last part is missing. Example: "Ventil 30%
        // geöffnet |" becomes "Ventil 30% geöffnet".
        if (text.endsWith("|")) {
            text = text.substring(0, text.length() - 1).trim();
        }

        _lblHeader.setText(text);
    }

    /**
     * The trend icon changes only when the current reading is compared against at least two
     * earlier readings.
     */
    private void updateTrend(TemperatureMeasurement sensor) {

        // Skips the reading if it is unchanged or if less than ten minutes have passed since the
        // last recorded reading's timestamp.
        if (_lastTempUpdate == sensor.getLastUpdate()
                || (System.currentTimeMillis() - _lastTempUpdate < (10L * 60L * 1000L))) {
            // do not change icon for at least 10mins
            return;
        }
        _lastTempUpdate = sensor.getLastUpdate();

        log.debug("updateTrend("+sensor+")");

        double currentTemp = sensor.getTemperature();

        if (_measuredTempHistory.size() > 1) {
            double average = 0.0;
            for (Double d : _measuredTempHistory) {
                average += d;
            }
            average = average / _measuredTempHistory.size();
            log.debug("AVG of "+_measuredTempHistory+"="+average);
            // Thresholds are not symmetric. Example: with history 20.0, 20.1 and 20.2 the average
            // is 20.1; 20.2 counts as rising (above 20.15), 20.0 as falling (below 20.02).
            // Anything in between keeps the previous icon.
            if (currentTemp > average + 0.05) { // steadily rising
                _currentTrend = Icons.TEMP_UP;
            } else if (currentTemp < average - 0.08) { // steadily falling
                _currentTrend = Icons.TEMP_DOWN;
            }
        }
        // The history is capped at the four newest readings, so the average follows recent values.
        _measuredTempHistory.addFirst(currentTemp);
        while (_measuredTempHistory.size() > 4) {
            _measuredTempHistory.removeLast();
        }
    }


    /**
     * Returns "--" for rooms without a thermostat or a valid setpoint. Below 5.0 it returns "AUS",
     * and from 30.5 up it returns "EIN". Example: 4.5 gives AUS, 30.2 is still shown as a number.
     */
    private String getSetpointTemperature() {

        if (!hasThermostat()) {
            return "--"; // ignore setting for thermostat-free rooms
        }

        if (!getRoom().isSetPointTemperatureValid()) {
            return "--";
        }

        if (getRoom().getSetPointTemperature() < 5.0) {
            return "AUS";
        } else if (getRoom().getSetPointTemperature() >= 30.5) {
            return "EIN";
        }

        return Utils.TF.format(getRoom().getSetPointTemperature()) + "\u00b0C";
    }

    /**
     * Only heating thermostats count; a room with only wall thermostats or contacts returns false.
     */
    public boolean hasThermostat() {
        for (IDevice d : getRoom().getDevices()) {
            if (d.getDeviceType() == DeviceType.HeatingThermostat) {
                return true;
            }
        }

        return false;
    }

    /**
     * Outside Auto and Temporary mode, switch points are not looked up. Switches on the current
     * day show only the time; later ones also show the date.
     */
    protected String getNextSwitchpointString(IRoom room) {
        if (room.getControlMode() != RoomControlMode.Auto && room.getControlMode() != RoomControlMode.Temporary) {
            // switch points only apply in automatic or temporary mode
            return "Automatik deaktiviert";
        }

        ProfileUtil.SwitchPoint sp = ProfileUtil.getNextSwitchPoint(room);
        if (sp == null) {
            return "Kein Temperaturwechsel programmiert";
        }

        String switchTime;
        if (DateUtils.isSameDay(sp.start, new Date())) {
            switchTime = "Um " + DateFormat.getTimeInstance(DateFormat.SHORT).format(sp.start);
        } else {
            switchTime = "Am " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(sp.start) + " um " + DateFormat
                    .getTimeInstance(DateFormat.SHORT).format(sp.start);
        }

        return switchTime + " Uhr umschalten auf " + Utils.toNiceTemp(sp.temp);

    }

    /**
     * Reads the name through getRoom, so subclasses decide where it comes from.
     */
    public String getRoomName() {
        return getRoom().getName();
    }

    public void setHeader(JXTitledPanel header) {
        this._header = header;
    }
}
