package org.teltezo.maxbuddy.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Textfeld, das seinen Hinweis zeigt, solange es leer ist.
 */
public class HintTextField extends JTextField {

	private final String _hint;

	public HintTextField(String hint) {
		_hint = hint;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintHint(this, g, _hint);
	}

	/** Zeichnet den Hinweis in das leere Feld. */
	static void paintHint(JTextComponent field, Graphics g, String hint) {
		if (field.getDocument().getLength() > 0) {
			return;
		}
		Insets ins = field.getInsets();
		g.setColor(UIManager.getColor("textInactiveText"));
		g.setFont(field.getFont());
		g.drawString(hint, ins.left + 2, ins.top + g.getFontMetrics().getAscent());
	}
}
