/*
 * Holds a bold form of the default JLabel font for shared use in the Swing UI.
 */
package org.teltezo.maxbuddy;

import java.awt.Font;

import javax.swing.JLabel;

public class UIUtils {

	public static final Font FONT_BOLD = new JLabel().getFont().deriveFont(Font.BOLD);

}
