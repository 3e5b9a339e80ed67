/*
 * Builds the settings panel for a virtual room that lives only in Settings, not on the cube: a
 * name field and a temperature sensor choice. The name is keyed by the virtual ID. The sensor is
 * keyed by the virtual ID shifted by Utils.VIRTUAL_BASE_ID, so it uses the same "sensor.room." key
 * scheme as cube rooms. load copies both stored values into the controls and save writes them
 * back; there is no cube step.
 */
package org.teltezo.maxbuddy.ui.settings;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.measurements.AbstractMeasurementProvider;
import org.teltezo.maxbuddy.measurements.MeasurementProviders;
import org.teltezo.maxbuddy.measurements.TemperatureMeasurement;
import org.teltezo.maxbuddy.ui.HintTextField;

public class SingleVirtualRoomConfigPanel extends AbstractConfigurationPanel {

	private final int _virtualID;
	/**
	 * Room ID used for the sensor setting; for example, virtual ID 2 maps to Utils.VIRTUAL_BASE_ID
	 * + 2.
	 */
	private final int _mappedID;
	
	public SingleVirtualRoomConfigPanel(IConfigParent parent, int virtualID) {
		super(parent);
		_virtualID = virtualID;
		_mappedID = Utils.VIRTUAL_BASE_ID+virtualID;
		initComponents();
		
		// Every value that is not a TemperatureMeasurement shows as "Keine Zuweisung". This
		// includes the null first entry and the placeholder strings shown before load runs.
		cmbSensor.setRenderer(new AbstractRenderer("IST-Sensor") {
			protected String getDisplayValue(Object value) {
				if (value instanceof TemperatureMeasurement) {
					return ((TemperatureMeasurement)value).getSensorID();
				} else {
					return "Keine Zuweisung";
				} 
			}
		});
	}
	
	/**
	 * Rebuilds the controls from Settings on each call, with "" passed as the default name when
	 * none is stored.
	 */
	public void load() {
		// Name
		txtRoomName.setText(Settings.get("virtual.room.name."+_virtualID, ""));
		
		// Sensor-Auswahl
		DefaultComboBoxModel mdlTempSensors = new DefaultComboBoxModel();
		// The leading null entry is the "no sensor" choice that save turns into "NONE".
		mdlTempSensors.addElement(null);
		for (AbstractMeasurementProvider provider : MeasurementProviders.getActiveMeasurementProviders()) {
			for (TemperatureMeasurement sensor : provider.getSensors()) {
				mdlTempSensors.addElement(sensor);
			}
		}
		// The selection is set on the model directly, so whatever Utils.getTempSensorForRoom
		// returns becomes selected. Unlike the cube-room panel, there is no InvisibleSensor check.
		mdlTempSensors.setSelectedItem(Utils.getTempSensorForRoom(_mappedID));
		cmbSensor.setModel(mdlTempSensors);
	}
	
	/**
	 * Writes the name under "virtual.room.name.<virtual ID>" and the sensor under
	 * "sensor.room.<mapped ID>". The sensor is stored as "NONE" when the null entry is selected.
	 */
	public void save() {
		// Name
		Settings.put("virtual.room.name."+_virtualID, txtRoomName.getText());
		
		// Sensor-Auswahl
		Settings.put("sensor.room." + _mappedID, 
				cmbSensor.getSelectedItem()==null ? "NONE" : ((TemperatureMeasurement)cmbSensor.getSelectedItem()).getSensorID());
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {

		txtRoomName = new HintTextField("Raumname");
		cmbSensor = new JComboBox();

		// Placeholder list that load replaces with the real sensor list.
		cmbSensor.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(txtRoomName)
								.addComponent(cmbSensor, 0, 381, Short.MAX_VALUE))
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(txtRoomName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbSensor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
	}// </editor-fold>                        


	// Variables declaration                     
	private JComboBox cmbSensor;
	private JTextField txtRoomName;
	// End of variables declaration                   

}
