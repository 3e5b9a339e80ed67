/*
 * Holds a request for a MAX! device: a target mode, a temperature and an optional setpoint date,
 * all final. Which constructor is used decides the mode: no arguments means AUTO, a temperature
 * alone means PERMAMENT, and a temperature with a date means temporary. toString prints the
 * sentinel temperatures as Eco and Comfort.
 */
package org.teltezo.maxbuddy.connection;

import java.util.Date;

/**
 * Order for a MAX! device.
 *
 * CHECKSTYLE:OFF
 */
public class Order {
    /**
     * toString compares these with ==, so only these exact constants print as Eco or Comfort.
     */
    public static final double ECO_TEMP = Double.MIN_VALUE;
    public static final double COMFORT_TEMP = Double.MAX_VALUE;

    private final RoomControlMode _targetMode;
    private final double          _temperature;
    private final Date            _setpoint;

    /**
     * Auto.
     */
    public Order() {
        _targetMode = RoomControlMode.AUTO;
        _temperature = 0;
        _setpoint = null;
    }

    /**
     * Permanent temperature.
     */
    public Order(double temperature) {
        _targetMode = RoomControlMode.PERMAMENT;
        _temperature = temperature;
        _setpoint = null;
    }

    /**
     * Temporary temperature.
     */
    public Order(double temperature, Date setpoint) {
        // A null setpoint gives TEMPORARY_AUTO, not TEMPORARY.
        _targetMode = (setpoint == null ? RoomControlMode.TEMPORARY_AUTO : RoomControlMode.TEMPORARY);
        _temperature = temperature;
        _setpoint = setpoint;
    }

    public Date getSetpoint() {
        return _setpoint;
    }

    public RoomControlMode getTargetMode() {
        return _targetMode;
    }

    public double getTemperature() {
        return _temperature;
    }

    @Override
    public String toString() {
        return "Order("
                + _targetMode
                + ", "
                + (_temperature == ECO_TEMP ? "Eco"
                                : (_temperature == COMFORT_TEMP ? "Comfort"
                                                : String.valueOf(_temperature))) + ", "
                                                + _setpoint + ")";
    }
}
