package org.teltezo.maxbuddy.connection;

public enum RoomControlMode {
    /**
     * Spelling PERMAMENT is used as is; Order(double) sets it for a fixed temperature.
     */
    AUTO,           // Automatic mode
    TEMPORARY_AUTO, // Temporary automatic, until next interval
    TEMPORARY,      // Temporary manual control, until next setpoint
    PERMAMENT
}
