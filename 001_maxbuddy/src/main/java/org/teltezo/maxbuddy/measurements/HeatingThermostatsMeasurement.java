/*
 * Builds one sensor marked InvisibleSensor whose temperature is the average of the thermostats'
 * measured temperatures above 1; lower values are left out. For example, 20.5, 0 and 21.5 give
 * 21.0. If no value qualifies, it returns null. The ID comes from the list's hashCode.
 */
package org.teltezo.maxbuddy.measurements;

import java.util.List;

import org.teltezo.maxbuddy.connection.AdvancedHeatingDeviceState;

public class HeatingThermostatsMeasurement extends TemperatureMeasurement implements InvisibleSensor
{
    public static HeatingThermostatsMeasurement createSensor(List<AdvancedHeatingDeviceState> thermostatStates)
    {
        int cnt = 0;
        double sum = 0;
        for ( AdvancedHeatingDeviceState state : thermostatStates )
        {
            double mt = state.getMeasuredTemperature();
            if ( mt > 1 )
            {
                cnt++;
                sum += mt;
            }
        }
        if ( cnt==0 ) return null;
        return new HeatingThermostatsMeasurement("HT" + thermostatStates.hashCode(), sum/cnt);
    }

    public HeatingThermostatsMeasurement(String id, double temperature)
    {
        super(id, temperature);
    }
}
