/*
 * Builds the settings panel for one cube room: eight combo boxes for temperatures, decalcification
 * day and hour, boost duration and boost valve opening, plus one combo box choosing which measured
 * temperature sensor belongs to the room. The constructor swaps the designer's placeholder models
 * for real value lists and renderers. loadCube then selects the room's current values, and
 * saveCube turns each changed value into a cube command appended to the caller's list. The sensor
 * choice is kept apart from the cube: load fills the sensor list from the active measurement
 * providers, and save stores the chosen sensor ID in Settings under the room's ID.
 */
package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomComfortTemperature;
import de.eq3.max.al.core.command.SetRoomConfigBoost;
import de.eq3.max.al.core.command.SetRoomConfigDecalcification;
import de.eq3.max.al.core.command.SetRoomEcoTemperature;
import de.eq3.max.al.core.command.SetRoomMaximumTemperature;
import de.eq3.max.al.core.command.SetRoomWindowOpenTemperature;
import de.eq3.max.al.core.cubestate.DayOfWeek;
import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.measurements.AbstractMeasurementProvider;
import org.teltezo.maxbuddy.measurements.InvisibleSensor;
import org.teltezo.maxbuddy.measurements.MeasurementProviders;
import org.teltezo.maxbuddy.measurements.TemperatureMeasurement;
import org.jdesktop.swingx.JXTitledSeparator;

/** Panel which shows information about the selected room from cube */
public class SingleRoomConfigPanel extends AbstractConfigurationPanel {

	public static final Log log = LogFactory.getLog(SingleRoomConfigPanel.class);
	
	/**
	 * Cube room read by loadCube; its ID goes into every command and into the sensor settings key.
	 * It is assigned before initComponents and never replaced.
	 */
	private final IRoom _room;

	/**
	 * initComponents must run first because it creates every combo box. The models and renderers
	 * set below replace the placeholder "Item" lists it installs.
	 */
	public SingleRoomConfigPanel(IConfigParent parent, IRoom room) {
		super(parent);
		_room = room;
		initComponents();

		// Defaults
		final int[] DURATION_VALUES = {0,5,10,15,20,25,30,60};
		
		// Comboboxen laden
		cmbComfort.setModel(new TemperaturesModel());
		// Each temperature box gets its own model instance. A Swing combo box model holds the
		// selection, so one shared model would make the four boxes always show the same value.
		cmbComfort.setRenderer(new TemperaturesRenderer("Komfort-Temperatur"));
		cmbEco.setModel(new TemperaturesModel());
		cmbEco.setRenderer(new TemperaturesRenderer("Eco-Temperatur"));
		cmbMax.setModel(new TemperaturesModel());
		cmbMax.setRenderer(new TemperaturesRenderer("Maximal-Temperatur"));
		cmbWindowOpen.setModel(new TemperaturesModel());
		cmbWindowOpen.setRenderer(new TemperaturesRenderer("Fenster-Offen-Temperatur"));
		
		// Entkalkungstag
		DefaultComboBoxModel mdlDecalcDay = new DefaultComboBoxModel();
		// Items are the integer values of DayOfWeek rather than the enum constants. loadCube
		// converts with getValue, and saveCube converts back with fromValue.
		for (DayOfWeek d : DayOfWeek.values()) {
			mdlDecalcDay.addElement(d.getValue());
		}
		cmbDecalcDay.setModel(mdlDecalcDay);
		cmbDecalcDay.setRenderer(new AbstractRenderer("Entkalkungstag") {
			protected String getDisplayValue(Object value) {
				// Turns the stored integer back into a DayOfWeek and asks its Calendar for the
				// long German day name.
				Calendar c = DayOfWeek.fromValue((Integer)value).getCalendar();
				return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.GERMAN);
			}
		});
		
		// Entkalkungsuhrzeit
		DefaultComboBoxModel mdlHourOfDay = new DefaultComboBoxModel();
		// Hours 0 to 23 as Integers, so loadCube can select the room's decalcification hour by
		// equality.
		for (int i=0; i<24; i++) {
			mdlHourOfDay.addElement(i);
		}
		cmbDecalcTime.setModel(mdlHourOfDay);
		cmbDecalcTime.setRenderer(new AbstractRenderer("Entkalkungsuhrzeit") {
			protected String getDisplayValue(Object value) {
				int i = (Integer)value;
				// Single digits are zero-padded: 7 renders as "07:00 Uhr" and 15 as "15:00 Uhr".
				return (i<10?"0":"") + i + ":00 Uhr";
			}
		});
		
		// Boost-Dauer
		DefaultComboBoxModel mdlBoostDuration= new DefaultComboBoxModel();
		for(int i : DURATION_VALUES) {
			mdlBoostDuration.addElement(i);
		}
		cmbDuration.setModel(mdlBoostDuration);
		cmbDuration.setRenderer(new DurationRenderer("Boost-Dauer"));
		
		// Boost-Ventilöffnung
		DefaultComboBoxModel mdlBoostValvePos = new DefaultComboBoxModel();
		// Eleven entries, 0 to 100 in steps of 10, rendered for example as "30%". A room valve
		// angle between these steps has no matching entry.
		for (int i=0; i<=100; i+=10) {
			mdlBoostValvePos.addElement(i);
		}
		cmbBoostValvePos.setModel(mdlBoostValvePos);
		cmbBoostValvePos.setRenderer(new AbstractRenderer("Boost-Ventilöffnung") {
			protected String getDisplayValue(Object value) {
				int i = (Integer)value;
				return i + "%";
			}
		});
		
		// Temperatur-Sensoren
		cmbSensor.setRenderer(new AbstractRenderer("IST-Sensor") {
			// null is the no-sensor entry that load puts first. Any other value that isn't a
			// sensor shows with an "S:" prefix; for example, the placeholder strings that
			// initComponents installs render as "S:Item 1" until load replaces the model.
			protected String getDisplayValue(Object value) {
				if (value==null) {
					return "Keine Zuweisung";
				} else if (value instanceof TemperatureMeasurement) {
					TemperatureMeasurement sensor = (TemperatureMeasurement)value;
					return sensor.getSensorID();
				} else {
					return "S:" + value.toString();
				}
			}
		});
	}
	
	/**
	 * Selects the room's current values. A non-editable JComboBox only selects a value equal to
	 * one of its entries, so a room value missing from a list leaves that box's earlier selection
	 * in place. setSelectedItem also fires action events, so selecting 4.5 in the window-open box
	 * here can open the warning dialog.
	 */
	public void loadCube() {
		cmbComfort.setSelectedItem(_room.getComfortTemperature());
		cmbEco.setSelectedItem(_room.getEcoTemperature());
		cmbMax.setSelectedItem(_room.getMaximumTemperature());
		cmbWindowOpen.setSelectedItem(_room.getWindowOpenTemperature());
		// The day is selected by its integer value, matching the items built in the constructor.
		cmbDecalcDay.setSelectedItem(_room.getDecalcificationDay().getValue());
		cmbDecalcTime.setSelectedItem(_room.getDecalcificationHour());
		cmbDuration.setSelectedItem(_room.getBoostDuration());
		cmbBoostValvePos.setSelectedItem(_room.getBoostValveAngle());
	}
	
	/**
	 * Rebuilds the sensor list on every call, so sensors of newly active providers appear and
	 * sensors of providers that are no longer active disappear.
	 */
	public void load() {
		// Sensor-Auswahl
		DefaultComboBoxModel mdlTempSensors = new DefaultComboBoxModel();
		// The leading null entry stands for "no sensor". DefaultComboBoxModel does not auto-select
		// a null first element, so the selection starts out empty.
		mdlTempSensors.addElement(null);
		for (AbstractMeasurementProvider provider : MeasurementProviders.getActiveMeasurementProviders()) {
			for (TemperatureMeasurement sensor : provider.getSensors()) {
				mdlTempSensors.addElement(sensor);
			}
		}
		TemperatureMeasurement sensor = Utils.getTemperatureSensorForRoom(_room); 
		// An InvisibleSensor is not selected, so the box keeps the null "Keine Zuweisung" choice.
		// Any other sensor is set on the model directly, and the model accepts it even if it isn't
		// in the list.
		if (!(sensor instanceof InvisibleSensor)) {
			mdlTempSensors.setSelectedItem(sensor);
		}
		// The model is installed only after its selection is set, so the box shows the chosen
		// sensor as soon as it appears.
		cmbSensor.setModel(mdlTempSensors);
	}
	
	/**
	 * Writes the sensor choice under "sensor.room.<room ID>". For example, room 3 with the null
	 * entry selected stores "NONE". Cube values are not touched here; they go through saveCube.
	 */
	public void save() {
		// Sensor-Auswahl
		Settings.put("sensor.room." + _room.getId(), 
				cmbSensor.getSelectedItem()==null ? "NONE" : ((TemperatureMeasurement)cmbSensor.getSelectedItem()).getSensorID());
	}
	
	/**
	 * Appends one command for each changed setting and sends nothing itself. Day and hour share
	 * one decalcification command that is added when either differs. Duration and valve position
	 * share one boost command that is added when either differs. Each combined command carries
	 * both values from the boxes.
	 */
	public void saveCube(List<ClientCommand> commands) {
		// Komforttemperatur
		if ((Double)cmbComfort.getSelectedItem()!=_room.getComfortTemperature()) {
			commands.add(new SetRoomComfortTemperature(_room.getId(), (Double)cmbComfort.getSelectedItem()));
		}
		// Ecotemperatur
		if ((Double)cmbEco.getSelectedItem()!=_room.getEcoTemperature()) {
			commands.add(new SetRoomEcoTemperature(_room.getId(), (Double)cmbEco.getSelectedItem()));
		}
		// Maximaltemperatur
		if ((Double)cmbMax.getSelectedItem()!=_room.getMaximumTemperature()) {
			commands.add(new SetRoomMaximumTemperature(_room.getId(), (Double)cmbMax.getSelectedItem()));
		}
		// Fenster-Offen-Temperatur
		if ((Double)cmbWindowOpen.getSelectedItem()!=_room.getWindowOpenTemperature()) {
			commands.add(new SetRoomWindowOpenTemperature(_room.getId(), (Double)cmbWindowOpen.getSelectedItem()));
		}
		// Entkalkungszeit
		if ((Integer)cmbDecalcDay.getSelectedItem()!=_room.getDecalcificationDay().getValue() ||
			(Integer)cmbDecalcTime.getSelectedItem()!=_room.getDecalcificationHour()) {
			// The selected day integer is turned back into a DayOfWeek before the command is
			// built.
			commands.add(new SetRoomConfigDecalcification(_room.getId(), DayOfWeek.fromValue((Integer)cmbDecalcDay.getSelectedItem()), (Integer)cmbDecalcTime.getSelectedItem())); 
		}
		// Boost-Dauer
		if ((Integer)cmbBoostValvePos.getSelectedItem()!=_room.getBoostValveAngle() ||
			(Integer)cmbDuration.getSelectedItem()!=_room.getBoostDuration()) {
			// The constructor arguments are duration first, then valve position, which is the
			// reverse of the order in the condition above.
			commands.add(new SetRoomConfigBoost(_room.getId(), (Integer)cmbDuration.getSelectedItem(), (Integer)cmbBoostValvePos.getSelectedItem())); 
		}
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {

		cmbEco = new JComboBox();
		cmbComfort = new JComboBox();
		jXTitledSeparator1 = new JXTitledSeparator();
		cmbWindowOpen = new JComboBox();
		cmbMax = new JComboBox();
		jXTitledSeparator2 = new JXTitledSeparator();
		cmbDuration = new JComboBox();
		cmbBoostValvePos = new JComboBox();
		jXTitledSeparator3 = new JXTitledSeparator();
		cmbDecalcDay = new JComboBox();
		cmbDecalcTime = new JComboBox();
		jXTitledSeparator4 = new JXTitledSeparator();
		cmbSensor = new JComboBox();

		// Placeholder models. The constructor replaces all of them except the sensor box's model,
		// which load replaces.
		cmbEco.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		cmbComfort.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		jXTitledSeparator1.setTitle("Temperaturen");

		cmbWindowOpen.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// This listener on the window-open box is the only event wiring in the panel; it drives
		// the one-time warning.
		cmbWindowOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cmbWindowOpenActionPerformed(evt);
			}
		});

		cmbMax.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		jXTitledSeparator2.setTitle("Boost");

		cmbDuration.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		cmbBoostValvePos.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		jXTitledSeparator3.setTitle("Entkalkung");

		cmbDecalcDay.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		cmbDecalcTime.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		jXTitledSeparator4.setTitle("IST-Sensor");

		cmbSensor.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The three main temperature boxes share one trailing-aligned group. The separators and
		// all other boxes stretch with the panel width, up to Short.MAX_VALUE.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGap(10, 10, 10)
						.addComponent(jXTitledSeparator1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
						.addGap(10, 10, 10))
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(cmbComfort, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbEco, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbWindowOpen, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(cmbSensor, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jXTitledSeparator2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jXTitledSeparator3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jXTitledSeparator4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbMax, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbBoostValvePos, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbDuration, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbDecalcTime, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(cmbDecalcDay, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addContainerGap())
				);
		// Stacks the rows top to bottom: temperatures, boost, decalcification, sensor. The final
		// container gap absorbs extra height, so the rows stay at their preferred size.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jXTitledSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbEco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbComfort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbWindowOpen, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbMax, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jXTitledSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbDuration, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbBoostValvePos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jXTitledSeparator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbDecalcDay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbDecalcTime, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jXTitledSeparator4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbSensor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		// Gives the eight value boxes the same height. The sensor box is left out of this link.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {cmbBoostValvePos, cmbComfort, cmbDecalcDay, cmbDecalcTime, cmbDuration, cmbEco, cmbMax, cmbWindowOpen});

	}// </editor-fold>                        

	/**
	 * Warns at most once while the flag stays true. The flag is stored before the dialog opens, so
	 * later selections of 4.5, including those made by loadCube, show nothing.
	 */
	private void cmbWindowOpenActionPerformed(ActionEvent evt) {                                              
		// The literal autoboxes to a Double, so only a Double item equal to 4.5 matches.
		if (!Settings.getBoolean("window.temperature.warning", false) && cmbWindowOpen.getSelectedItem().equals(4.5)) {
			Settings.putBoolean("window.temperature.warning", true); 
			JOptionPane.showMessageDialog(this, 
					"ACHTUNG: In einigen Fällen funktioniert das automatische, vollständige Abschalten der Heizkörper nicht.\n" +
					"Aus Gründen der Zuverlässigkeit und des Frostschutzes sollte die Einstellung 5°C gewählt werden!",
					"Fenster-Offen-Temperatur", JOptionPane.WARNING_MESSAGE);
		}
	}                                             

	// Variables declaration                     
	private JComboBox cmbBoostValvePos;
	private JComboBox cmbComfort;
	private JComboBox cmbDecalcDay;
	private JComboBox cmbDecalcTime;
	private JComboBox cmbDuration;
	private JComboBox cmbEco;
	private JComboBox cmbMax;
	private JComboBox cmbSensor;
	private JComboBox cmbWindowOpen;
	private JXTitledSeparator jXTitledSeparator1;
	private JXTitledSeparator jXTitledSeparator2;
	private JXTitledSeparator jXTitledSeparator3;
	private JXTitledSeparator jXTitledSeparator4;
	// End of variables declaration                   

}
