/*
 * A temperature reading that carries two free-text fields, set after construction. The
 * two-argument constructor passes a humidity of 0.
 */
package org.teltezo.maxbuddy.measurements;

public class AdvancedTemperatureMeasurement extends TemperatureMeasurement
{
    /**
     * The DWD parser fills this with the weather description, wind speed and wind direction, and
     * fills the annotation with "Stand: " plus the file timestamp.
     */
    private String advancedString;
    private String advancedAnnotation;

    public AdvancedTemperatureMeasurement(String sensorID, double temperature, double humidity)
    {
        super(sensorID, temperature, humidity);
    }

    public AdvancedTemperatureMeasurement(String sensorID, double temperature)
    {
        this(sensorID, temperature, 0);
    }

    public void setAdvancedString(String advancedString)
    {
        this.advancedString = advancedString;
    }

    public String getAdvancedString()
    {
        return advancedString;
    }

    public void setAdvancedAnnotation(String advancedAnnotation)
    {
        this.advancedAnnotation = advancedAnnotation;
    }

    public String getAdvancedAnnotation()
    {
        return advancedAnnotation;
    }
}
