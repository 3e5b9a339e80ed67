/*
 * Shows a virtual room that has no devices of its own, only a name from the settings and possibly
 * a temperature sensor. A fixed room object is created once in the constructor. Its methods give
 * an empty device list, zero or null values and no valid setpoint. Because hasThermostat is false,
 * the base refresh never shows a setpoint, valve state or switch points. When the sensor is an
 * advanced measurement, its own text replaces the header and footer.
 */
package org.teltezo.maxbuddy.ui.room;

import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.IWeekTemperatureProfile;
import de.eq3.max.al.core.cubestate.RoomControlMode;
import de.eq3.max.al.core.cubestate.RoomTemperatureMode;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.measurements.AdvancedTemperatureMeasurement;

public class VirtualRoomPanel extends RoomPanel {

    /**
     * Read once at construction; changing the setting later does not rename the panel.
     */
    private final String _roomName;
    /**
     * Virtual ids are offset by a base constant so they can be kept apart from real room ids.
     */
    private final int _roomID;

    /**
     * Created once and returned by every getRoom call, unlike a real room, which is looked up
     * again each time.
     */
    private final IRoom _room;

    public VirtualRoomPanel(int virtualID) {
        // The settings key uses the virtual number; a missing entry gives "Unnamed".
        _roomName = Settings.get("virtual.room.name."+virtualID, "" + "Unnamed");
        _roomID = Utils.VIRTUAL_BASE_ID + virtualID;

        // Must run after the name and id are set, because the room object reads those fields.
        _room = createRoom();
    }

    @Override
    public IRoom getRoom() {
        return _room;
    }

    /**
     * After the base refresh, the sensor display is refreshed again and, for advanced
     * measurements, the header and footer text are replaced.
     */
    @Override
    public void refresh() {
        super.refresh();

        // Without a sensor the base refresh has already shown "--", since this room has no
        // thermostat.
        if (_sensor == null) {
            // no sensor assigned
            return;
        }

        refreshWithSensor();

        // Advanced measurements replace the status line and footer, overwriting what the base
        // refresh wrote there.
        if (_sensor instanceof AdvancedTemperatureMeasurement) {
            AdvancedTemperatureMeasurement ats = (AdvancedTemperatureMeasurement) _sensor;
            _lblHeader.setText(ats.getAdvancedString());
            _lblFooter.setText(ats.getAdvancedAnnotation());
        }

    }

    /**
     * Always false, so base methods skip all setpoint, valve and schedule logic for this room.
     */
    @Override
    public boolean hasThermostat() {
        return false;
    }

    /**
     * Returns a room with no devices and no settings. Setters do nothing, getters return zero,
     * false or null, and the limit methods throw UnsupportedOperationException.
     */
    public IRoom createRoom() {
        return new IRoom() {

            @Override
            public String getName() {
                // An empty name shows as "Unbenannt".
                if (_roomName == null || _roomName.isEmpty()) {
                    return "Unbenannt";
                }
                return _roomName;
            }

            @Override
            public int getId() {
                return _roomID;
            }

            // A new empty list on each call, so device scans over this room find nothing.
            @Override
            public List<IDevice> getDevices() {
                return new LinkedList<IDevice>();
            }

            public void addDevice(IDevice dvc) {

            }

            public void removeDevice(IDevice dvc) {

            }

            public IDevice getDevice(int i) {
                return null;
            }

            // The setpoint is reported as invalid, so this zero value is not shown.
            @Override
            public double getSetPointTemperature() {
                return 0.0;
            }

            @Override
            public RoomTemperatureMode getTemperatureMode() {
                return null;
            }

            public int getOrder() {
                return 0;
            }

            @Override
            public double getComfortTemperature() {
                return 0.0;
            }

            @Override
            public double getEcoTemperature() {
                return 0.0;
            }

            @Override
            public double getMaximumTemperature() {
                return 0.0;
            }

            @Override
            public double getWindowOpenTemperature() {
                return 0.0;
            }

            public int getWindowOpenDuration() {
                return 0;
            }

            @Override
            public int getDecalcificationHour() {
                return 0;
            }

            @Override
            public DayOfWeek getDecalcificationDay() {
                return null;
            }

            @Override
            public int getBoostDuration() {
                return 0;
            }

            @Override
            public int getBoostValveAngle() {
                return 0;
            }

            @Override
            public IWeekTemperatureProfile getWeekTemperatureProfile() {
                return null;
            }

            // Null means neither Auto nor Temporary, so any control mode comparison on this room
            // fails.
            @Override
            public RoomControlMode getControlMode() {
                return null;
            }

            @Override
            public Date getTemporaryModeStopDate() {
                return null;
            }

            public List<IDevice> getDevicesFiltered(int[] i) {
                return null;
            }

            public boolean hasMasterThermostat() {
                return false;
            }

            // False also stops the temperature switch menu that real rooms offer.
            @Override
            public boolean isSetPointTemperatureValid() {
                return false;
            }

            // The device count limits have no meaning here and throw instead of returning a value.
            public int getMaximumNoOfWallMountedThermostats() {
                throw new UnsupportedOperationException();
            }

            public int getMaximumNoOfHeatingThermostats() {
                throw new UnsupportedOperationException();
            }

            public int getMaximumNoOfShutterContacts() {
                throw new UnsupportedOperationException();
            }

            public void setMaximumNoOfWallMountedThermostats(int i) {
                throw new UnsupportedOperationException();
            }

            public void setMaximumNoOfHeatingThermostats(int i) {
                throw new UnsupportedOperationException();
            }

            public void setMaximumNoOfShutterContacts(int i) {
                throw new UnsupportedOperationException();
            }

            public boolean isTemperatureControllable() {
                return false;
            }

            public int getMasterDeviceRadioAddress() {
                return 0;
            }

            public IDevice getMasterThermostat() {
                return null;
            }

            public double getActualTemperature() {
                return 0.0;
            }

            // Setters have no effect, so the room never changes after it is created.
            public void setOrder(int i) {

            }

            public void setName(String string) {

            }

            public void setId(int i) {

            }

            public void setSetPointTemperature(double d) {

            }

            public void setSetPointTemperatureValid(boolean bln
            ) {

            }

            public void setTemperatureMode(RoomTemperatureMode rtm
            ) {

            }

            public void setComfortTemperature(double d) {

            }

            public void setEcoTemperature(double d) {

            }

            public void setMaximumTemperature(double d) {

            }

            public void setMasterDeviceRadioAddress(int i) {

            }

            public void setWindowOpenTemperature(double d) {

            }

            public void setWindowOpenDuration(int i) {

            }

            public void setDecalcificationHour(int i) {

            }

            public void setDecalcificationDay(DayOfWeek dow) {

            }

            public void setBoostDuration(int i) {

            }

            public void setBoostValveAngle(int i) {

            }

            public void setWeekTemperatureProfile(IWeekTemperatureProfile iwtp) {

            }

            public void setControlMode(RoomControlMode rcm) {

            }

            public void setTemporaryModeStopDate(Date date) {

            }

            // Always reports no change and no pending state.
            public boolean isStateChanged() {
                return false;
            }

            public void resetChangedState() {

            }

            public boolean isStateDirty() {
                return false;
            }

            public void setStateDirty() {

            }

            public void computeStateFlags() {

            }

            public double getCurrentAutoTemperature() {
                return 0;
            }

            public void setCurrentAutoTemperature(double d) {

            }
        };
    }
}
