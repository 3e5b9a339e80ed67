/*
 * Turns Double temperatures into combo box text, formatted with Utils.TF plus a degree sign; any
 * other value shows as ERROR.
 */
package org.teltezo.maxbuddy.ui.settings;

import org.teltezo.maxbuddy.Utils;

public class TemperaturesRenderer extends AbstractRenderer {

    private final boolean _maskTemperatures;

    public TemperaturesRenderer(String title) {
        this(title,true);
    }

    public TemperaturesRenderer(String title, boolean maskTemperatures) {
        super(title);
        _maskTemperatures = maskTemperatures;
    }

    @Override
    protected String getDisplayValue(Object value) {
        if(value instanceof Double) {
            final double d = (Double) value;
            // With masking on, values below 5.0 become AUS and values above 30.0 become EIN, which
            // with the default TemperaturesModel affects only 4.5 and 30.5.
            if(_maskTemperatures && d < 5.0)
                return "AUS";
            if(_maskTemperatures && d > 30.0)
                return "EIN";
            return Utils.TF.format(d)+"°C";
        }
        return "ERROR";
    }
}
