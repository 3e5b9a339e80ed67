/*
 * Formats a minute count with the German singular or plural unit: 1 gives "1 Minute", 5 gives "5
 * Minuten".
 */
package org.teltezo.maxbuddy.ui.settings;

public class DurationRenderer extends AbstractRenderer {

    public DurationRenderer(String title) {
        super(title);
    }

    @Override
    protected String getDisplayValue(Object value) {
        return value.toString() + " Minute" + (Integer.valueOf(1).equals(value) ? "" : "n");
    }

}
