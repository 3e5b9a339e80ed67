package org.teltezo.maxbuddy.ui;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.Component;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.time.DateUtils;
import org.teltezo.maxbuddy.ICommandExecutor;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.Order;

/**
 * Creates popup menus for switching room temperatures. 
 */
public class PopupUtil {
	/**
	 * Formats in the default locale's short time style. The same instance is used by every menu.
	 */
	private static final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	/**
	 * Creates a menu containing temperature steppings for switching a heating element in a room 
	 * on, off, or to comfort settings.
	 * @param temp Temperature setpoint, Order.COMFORT_TEMP for comfort, Order.ECO_TEMP for eco settings.
	 * @param room Room where heating element resides. If null, the whole house is selected.
	 * @param rcv Command receiver to send commands to
	 * @return Menu containing temperature setpoints 
	 */
	public static JMenu createTempSwitch(double temp, final IRoom room, final ICommandExecutor rcv) {
		
		String title = null;
		// Order.COMFORT_TEMP and Order.ECO_TEMP are matched with ==, so callers must pass the
		// constants themselves. ECO_TEMP is the smallest positive double, not a negative one.
		if (Order.COMFORT_TEMP==temp) {
			title = "Komfort-Temperatur";
			if (room != null) {
				title += " (" + Utils.toNiceTemp(room.getComfortTemperature()) + ")";
			}
		} else if (Order.ECO_TEMP == temp) {
			title = "Eco-Temperatur";
			if (room != null) {
				title += " (" + Utils.toNiceTemp(room.getEcoTemperature()) + ")";
			}
		} else {
			title = Utils.toNiceTemp(temp);
		}

		// A trailing " <" marks the room's current setpoint. The test is exact double equality, so
		// 20.5 matches only a setpoint of exactly 20.5.
		JMenu menu = new JMenu(title + (room != null && temp==room.getSetPointTemperature() ? " <" : ""));
		
		JMenuItem item = new JMenuItem(new AbstractAction("Dauerhaft") {
			public void actionPerformed(ActionEvent e) {
				rcv.changeRoomTemp(room, new Order(temp));
			}		
		});
		
		menu.add(item);
		
		JMenu until = new JMenu("Bis...");
		menu.add(until);
		until.add(new JMenuItem(new AbstractAction("Automatik übernimmt") {
			public void actionPerformed(ActionEvent e) {
				rcv.changeRoomTemp(room, new Order(temp, null));
			}		
		}));
		
		until.addSeparator();
		
		Date today = new Date();
		Calendar c = Calendar.getInstance();
		// Rounds up to the next half hour: 14:10 becomes 14:30 and 14:45 becomes 15:00, while :00
		// and :30 stay as they are. Seconds are kept.
		if (c.get(Calendar.MINUTE) > 30) {
			c.add(Calendar.HOUR_OF_DAY, 1);
			c.set(Calendar.MINUTE, 0);
		} else if (c.get(Calendar.MINUTE) < 30 && c.get(Calendar.MINUTE) > 0) {
			c.set(Calendar.MINUTE, 30);
		}
		
		// Each pass adds 30 minutes before taking the time. From 14:10 the twelve choices
		// therefore run from 15:00 to 20:30.
		for (int i=0; i<12; i++) {
			c.add(Calendar.MINUTE, 30);
			final Date setpoint = c.getTime();
			
			// All choices fall within about six and a half hours of now, so each one lands either
			// today or tomorrow.
			until.add(new JMenuItem(new AbstractAction((DateUtils.isSameDay(today, setpoint) ? "Heute" : "Morgen") + " " + format.format(setpoint)) {
				public void actionPerformed(ActionEvent e) {
					rcv.changeRoomTemp(room, new Order(temp, setpoint));
				}		
			}));
		}
	
		return menu;
	}
	
	/**
	 * The placeholder label is replaced by the popup's header text.
	 */
	public static Menu createHeavyTempSwitch(final IRoom r, final ICommandExecutor rcv) {
		Menu rval  = new Menu("Dummy");
		createHeavyTempSwitch(r, rcv, rval);
		
		return rval;
	}
	
	public static Menu createHeavyTempSwitch(final IRoom r, final ICommandExecutor rcv, Menu rval) {
		JPopupMenu tempPopup = createTempSwitch(r, rcv);		
		// Walks the popup from last to first, so the AWT menu lists the entries in reverse order.
		// The header JLabel becomes the menu's label instead of an item.
		for (int i=tempPopup.getComponentCount()-1; i>=0; i--) {
			Component c = tempPopup.getComponent(i);
			if (c instanceof JMenu) {
				JMenu m = (JMenu) c;
				Menu mn = new Menu(m.getText());
				transfer(m, mn);
				rval.add(mn);
			} else if (c instanceof JLabel) {
				rval.setLabel(((JLabel)c).getText());
			} else {
				transferComponent(c, rval);
			}			
		}
	
		// AWT separators are items labelled "-", and a leading or trailing one is dropped here.
		// The menu must not be empty at this point.
		if ("-".equals(rval.getItem(0).getLabel())) {
			rval.remove(0);
		}
		if ("-".equals(rval.getItem(rval.getItemCount()-1).getLabel())) {
			rval.remove(rval.getItemCount()-1);
		}	

		return rval;
	}
	
	private static void transferComponent(Component c, Menu menuNew) {
		// Components that are neither separators nor menu items are dropped.
		if (c instanceof JSeparator) {
			menuNew.addSeparator();
		} else if (c instanceof JMenuItem) {
			JMenuItem m = (JMenuItem) c;
			MenuItem item = new MenuItem(m.getText());
			// A Swing Action is an ActionListener, so the AWT item fires the same handler as the
			// Swing item.
			item.addActionListener(m.getAction());
			menuNew.add(item);
		}
	}
	
	private static void transfer(JMenu menuOld, Menu menuNew) {
		// Submenus are copied recursively and keep their original order.
		for (int i=0; i<menuOld.getMenuComponentCount(); i++) {
			Component c = menuOld.getMenuComponent(i);
			if (c instanceof JMenu) {
				JMenu m = (JMenu) c;
				Menu mn = new Menu(m.getText());
				transfer(m, mn);
				menuNew.add(mn);
			} else {
				transferComponent(c, menuNew);
			}
		}
	}
	
	/**
	 * Creates a popup menu containing temperature steppings for switching a heating element in the 
	 * given room on, off, or to comfort settings. 
	 * @param room Room where heating element resides. If null, the whole house is selected.
	 * @param rcv Command receiver to send commands to
	 * @return Popup containing temperature setpoints 
	 */
	public static JPopupMenu createTempSwitch(final IRoom room, final ICommandExecutor rcv) {	
		JPopupMenu popup = new JPopupMenu();
		
		// A null room stands for the whole house.
		JLabel lblHead = new JLabel(null==room ? "Haus" : room.getName());
		lblHead.setFont(new Font("Verdana", Font.BOLD, 14));
		lblHead.setBorder(new EmptyBorder(2,4,2,0));
		popup.add(lblHead);
		
		popup.add(new AbstractAction("Automatik") {
			public void actionPerformed(ActionEvent e) {
				rcv.changeRoomTemp(room, new Order());
			}		
		});
		popup.addSeparator();
		
		popup.add(createTempSwitch(Order.COMFORT_TEMP, room, rcv));
		popup.add(createTempSwitch(Order.ECO_TEMP, room, rcv));
		
		popup.addSeparator();
		
		// Counts from 23 down to 17 in 0.5 steps, giving 13 entries. 0.5 is exact in binary, so
		// the loop reaches 17 exactly.
		for (double t=23; t>=17; t-=0.5) {
			popup.add(createTempSwitch(t, room, rcv));
		}
		
		popup.addSeparator();

		popup.add(createTempSwitch(30.5, room, rcv));
		popup.add(createTempSwitch(4.5, room, rcv));
		
		return popup;
	}
	
}
