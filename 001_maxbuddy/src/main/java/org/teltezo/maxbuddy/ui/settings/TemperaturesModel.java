/*
 * Fills a combo box model with Double temperatures in 0.5 steps from min to max inclusive; the
 * defaults give 53 values, from 4.5 to 30.5.
 */
package org.teltezo.maxbuddy.ui.settings;

import javax.swing.DefaultComboBoxModel;

public class TemperaturesModel extends DefaultComboBoxModel {
    
    public TemperaturesModel() {
        this(4.5, 30.5);
    }
    
    public TemperaturesModel(double min, double max) {
        for(double d = min; d <= max; d+=0.5) {
            this.addElement(d);
        }
    }
}
