package org.teltezo.maxbuddy.ui;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * Passwortfeld, das seinen Hinweis zeigt, solange es leer ist.
 */
public class HintPasswordField extends JPasswordField {

	private final String _hint;

	public HintPasswordField(String hint) {
		_hint = hint;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		HintTextField.paintHint(this, g, _hint);
	}
}
