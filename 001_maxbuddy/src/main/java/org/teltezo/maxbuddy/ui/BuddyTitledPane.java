/*
 * Shows a panel under a title bar whose background is painted as a gradient, gray at the top to
 * dark gray at the bottom, stretched to the bar's height.
 */
package org.teltezo.maxbuddy.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;

import org.jdesktop.swingx.JXTitledPanel;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.plaf.PainterUIResource;

public class BuddyTitledPane extends JXTitledPanel {

	public BuddyTitledPane(String title, Container component) {
		super(title, component);
		setTitlePainter(new PainterUIResource(new MattePainter(new GradientPaint(0.0f, 0.0f, Color.GRAY, 0f, 1f, Color.DARK_GRAY), true)));
	}

}
