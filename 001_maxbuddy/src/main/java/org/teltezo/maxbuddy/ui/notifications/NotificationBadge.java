/*
 * Panel showing one notification as a centered bold label with an optional icon, plus a repeat
 * counter and a timeout value read by the code that rotates badges. Each constructor chains down
 * to the (repeatCounter, timeoutValue) one, which builds the label and layout, then adds text and
 * icon.
 */
package org.teltezo.maxbuddy.ui.notifications;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.teltezo.maxbuddy.UIUtils;

/**
 * A NotificationBadge is a visual representation of a notification event.
 */
public class NotificationBadge extends JPanel {
	private final JLabel _text = new JLabel(" ");
	
	public static final int DEFAULT_TIMEOUT = 8;
	/**
	 * Integer.MAX_VALUE marks a badge that repeats forever; repeat() never counts it down.
	 */
	public static final int DEFAULT_REPEAT = Integer.MAX_VALUE;
	
	private int _repeatCounter;
	private int _timeoutValue;
	
	NotificationBadge() {
		this(DEFAULT_REPEAT, DEFAULT_TIMEOUT);
	}
	
	NotificationBadge(String text) {
		this(text, DEFAULT_REPEAT, DEFAULT_TIMEOUT);
	}
	
	NotificationBadge(String text, ImageIcon icon) {
		this(text, icon, DEFAULT_REPEAT, DEFAULT_TIMEOUT);
	}

	NotificationBadge(int repeatCounter, int timeoutValue) {
		_repeatCounter = repeatCounter;
		_timeoutValue = timeoutValue;

		_text.setFont(UIUtils.FONT_BOLD);
		_text.setHorizontalAlignment(JLabel.CENTER);
		
		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(5, 5));
		add(_text);
	}
	
	NotificationBadge(String text, int repeatCounter, int timeoutValue) {
		this(repeatCounter, timeoutValue);
		
		_text.setText(text);
	}
	
	NotificationBadge(String text, ImageIcon icon, int repeatCounter, int timeoutValue) {
		this(text, repeatCounter, timeoutValue);
		_text.setIcon(icon);
	}

	public int getRepeatCounter() {
		return _repeatCounter;
	}
	
	public void setRepeatCounter(int repeatCounter) {
		_repeatCounter = repeatCounter;
	}
	
	/**
	 * Example: a counter of 1 returns true (counter becomes 0), then false (counter -1); a counter
	 * of N allows N true results, and 0 gives false at once.
	 */
	public boolean repeat() {
		return _repeatCounter == Integer.MAX_VALUE || --_repeatCounter >= 0;
	}
	
	/**
	 * Replace the badge message.
	 * @param message the new message
	 */
	public void setMessage(String message) {
		_text.setText(message);
	}
	
	public void setIcon(ImageIcon icon) {
		_text.setIcon(icon);
	}
	
	public void setHorizontalAlignment(int alignment) {
		_text.setHorizontalAlignment(alignment);
	}

	public void setTimeoutValue(int timeoutValue) {
		_timeoutValue = timeoutValue;
	}
	
	/**
	 * Stored as int but returned widened to long.
	 */
	public long getTimeoutValue() {
		return _timeoutValue;
	}
	
	public String getMessage() {
		return _text.getText();
	}
}
