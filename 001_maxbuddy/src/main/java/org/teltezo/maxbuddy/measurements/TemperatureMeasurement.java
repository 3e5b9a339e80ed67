/*
 * Holds one sensor reading: an ID, a temperature, a humidity (0 when not given) and the time the
 * object was created. Instances sort by sensor ID only.
 */
package org.teltezo.maxbuddy.measurements;

import org.teltezo.maxbuddy.Utils;

public class TemperatureMeasurement implements Comparable<TemperatureMeasurement> {

    private final String sensorID;
    private double temperature;
    private double humidity;
    /**
     * Set once at construction. getTimestamp and getLastUpdate both return it, and the setters
     * leave it unchanged.
     */
    private final long timestamp = System.currentTimeMillis();

    public TemperatureMeasurement(String sensorID, double temperature, double humidity) {
        this.sensorID = sensorID;
        this.temperature = temperature;
        this.humidity = humidity;
    }

    public TemperatureMeasurement(String sensorID, double temperature) {
        this(sensorID, temperature, 0);
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public String getSensorID() {
        return sensorID;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        return "TemperatureMeasurement (" + sensorID + ", T=" +  Utils.TF.format(temperature) + ",H=" + Utils.F.format(humidity) + ")";
    }

    @Override
    public int compareTo(TemperatureMeasurement o) {
        // Compares IDs alone, so two readings from the same sensor compare as equal whatever their
        // values.
        return sensorID.compareTo(o.sensorID);
    }

    public long getLastUpdate() {
        return timestamp;
    }
}
