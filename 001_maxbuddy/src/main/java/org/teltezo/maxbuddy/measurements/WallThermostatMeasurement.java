/*
 * Turns a wall thermostat's state into a temperature measurement with ID "WT" plus the state's
 * hash code, marked as an invisible sensor.
 */
package org.teltezo.maxbuddy.measurements;

import org.teltezo.maxbuddy.connection.AdvancedWallThermostatDeviceState;

public class WallThermostatMeasurement extends TemperatureMeasurement implements InvisibleSensor {

    public WallThermostatMeasurement(AdvancedWallThermostatDeviceState state) {
        super("WT" + state.hashCode(), state.getTemperature());
    }
}
