/*
 * Builds the settings panel for one heating thermostat: a single combo box offering temperature
 * offsets from -3.5 to 3.5. loadCube selects the thermostat's stored offset. If any device in the
 * room is a wall-mounted thermostat, it instead forces 0.0 and disables the box. saveCube adds a
 * SetRoomTemperatureOffset command only when the selection differs from the stored offset.
 */
package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.command.SetRoomTemperatureOffset;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.devices.IHeatingThermostatDeviceState;
import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;

/** Panel which shows information about the selected thermostat from cube */
public class SingleThermostatConfigPanel extends AbstractConfigurationPanel {

	/**
	 * Room whose devices are scanned for a wall-mounted thermostat; its ID addresses the offset
	 * command.
	 */
	private final IRoom _room;
	/**
	 * Its state must be an IHeatingThermostatDeviceState, because loadCube and saveCube both cast
	 * it to that type.
	 */
	private final IDevice _device;
	
	/**
	 * initComponents runs before the fields are set. It only creates the combo box and its layout,
	 * so it does not need them.
	 */
	public SingleThermostatConfigPanel(IConfigParent parent, IRoom room, IDevice device) {
		super(parent);
		initComponents();
		_room = room;
		_device = device;
		
		// Offsets von -3.5 bis 3.5 in 0.5er-Schritten
		DefaultComboBoxModel mdlOffset = new DefaultComboBoxModel();
		// 0.5 is exact in binary, so repeated addition stays exact. This gives 15 entries (-3.5,
		// -3.0 … 3.5), including a positive 0.0 for loadCube to select.
		for (double off=-3.5; off <= 3.5; off+=0.5) {
			mdlOffset.addElement(off);
		}
		cmbOffset.setModel(mdlOffset);
	}
	
	public void loadCube() {
		IHeatingThermostatDeviceState state = (IHeatingThermostatDeviceState)_device.getState();
		
		// A single wall-mounted thermostat anywhere in the room is enough to disable the box and
		// force 0.0. Nothing in this class enables it again.
		for (IDevice device : _room.getDevices()) {
			if (device.getState() instanceof IWallMountedThermostatDeviceState) {
				cmbOffset.setEnabled(false);
				cmbOffset.setSelectedItem(0.0);
				cmbOffset.setToolTipText("Offsets sind wirkungslos, wenn ein Wandthermostat im Raum ist!");
			}
		}
		// Only a box that is still enabled takes the device's stored offset, so the forced 0.0 is
		// not overwritten.
		if (cmbOffset.isEnabled()) {
			cmbOffset.setSelectedItem(state.getTemperatureOffset());
		}
		// The renderer is installed here, not in the constructor, and receives the device's name.
		cmbOffset.setRenderer(new TemperaturesRenderer(_device.getName(), false));
	}
	
	/**
	 * If the box was forced to 0.0 and the stored offset is non-zero, the values differ, so a
	 * command setting 0.0 is added. The command carries the room ID, but its device list holds
	 * only this thermostat's radio address.
	 */
	public void saveCube(List<ClientCommand> commands) {
		// Thermostat-Temperaturverstellungen
		if ((Double)cmbOffset.getSelectedItem()!=((IHeatingThermostatDeviceState)_device.getState()).getTemperatureOffset()) {
			commands.add(new SetRoomTemperatureOffset(_room.getId(), (Double)cmbOffset.getSelectedItem(), Arrays.asList(_device.getRadioAddress())));
		}
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {

		cmbOffset = new JComboBox();

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(cmbOffset, 0, 480, Short.MAX_VALUE)
						.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(cmbOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
	}// </editor-fold>                        

	// Variables declaration                     
	private JComboBox cmbOffset;
	// End of variables declaration                   

}
