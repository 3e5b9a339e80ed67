/*
 * Edits the settings that ValveObserver reads: which room it drives, the valve-opening threshold,
 * and the off and on target temperatures. The constructor fills the room list from the parent
 * connection's last cube state and installs a labelling renderer on each combo. load maps the
 * stored settings onto these items, and save maps the selections back. Temperatures are stored as
 * integers equal to twice the degrees, so load halves them and save doubles them.
 */
package org.teltezo.maxbuddy.agents;

import de.eq3.max.al.core.cubestate.IRoom;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.LayoutStyle;

import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.AbstractRenderer;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.TemperaturesModel;
import org.teltezo.maxbuddy.ui.settings.TemperaturesRenderer;

public class ValveObserverConfigPanel extends AbstractConfigurationPanel {
	private JComboBox cmbMinValve;
    private JComboBox cmbTargetOff;
    private JComboBox cmbTargetOn;
    private JComboBox cmbRoom;
    
	/**
	 * Requires the parent's connection to already hold a state, because the room list is read from
	 * it here and again in load.
	 */
	public ValveObserverConfigPanel(IConfigParent parent) {
		super(parent);
		
		initComponents();
		
		DefaultComboBoxModel mdlRooms = new DefaultComboBoxModel();
		// A leading null entry stands for no room. The renderer shows it as Keiner, and save turns
		// it into Integer.MIN_VALUE.
		mdlRooms.addElement(null);
		for (IRoom r : parent.getConnection().getLastState().getRooms()) {
			mdlRooms.addElement(r);
		}
		cmbRoom.setModel(mdlRooms);	
		cmbRoom.setRenderer(new AbstractRenderer("Thermostat-Raum") {
			protected String getDisplayValue(Object value) {
				if (value == null)
					return "Keiner";
				else
					return ((IRoom) value).getName();
			}
        });
		
		DefaultComboBoxModel mdlValvePos = new DefaultComboBoxModel();
		// Keeps 1 to 5 and then every multiple of 5 up to 100, which gives 24 items: 1, 2, 3, 4,
		// 5, 10, 15, …, 100.
		for (int i=1 ; i<=100 ; i++) {
			if (i <= 5 || i % 5 == 0) {
				mdlValvePos.addElement(i);
			}
		}
		cmbMinValve.setModel(mdlValvePos);	
		cmbMinValve.setRenderer(new AbstractRenderer("Schaltschwelle Ventilöffnung") {
			protected String getDisplayValue(Object value) {
				// Appends a percent sign, so the item 15 reads as 15%.
				return value + "%";
			}
        });
		
		// Each combo gets its own TemperaturesModel instance, because a combo box model holds the
		// selection and a shared model would tie the off and on choices together.
		cmbTargetOff.setModel(new TemperaturesModel());
		cmbTargetOff.setRenderer(new TemperaturesRenderer("Ziel-Temperatur für AUS"));
		cmbTargetOn.setModel(new TemperaturesModel());
		cmbTargetOn.setRenderer(new TemperaturesRenderer("Ziel-Temperatur für AN"));
			}
	
	
	public void load() {
		// Matches rooms by id against the stored setting. When no room matches, the combo keeps
		// its current selection, which is the null entry on a fresh panel.
		for (IRoom r : _parent.getConnection().getLastState().getRooms()) {
			if (r.getId() == Settings.getInt("export.pumproom.roomid", Integer.MIN_VALUE))
				cmbRoom.setSelectedItem(r);
		}
		cmbMinValve.setSelectedItem(Settings.getInt("export.pumproom.valveStart", 5));
		// A stored 9 becomes 4.5 and 61 becomes 30.5. Selection works by equality with the model's
		// items, so the halved value has to be one of them.
		cmbTargetOff.setSelectedItem(Settings.getInt("export.pumproom.valveOff", 9) / 2.0);
		cmbTargetOn.setSelectedItem(Settings.getInt("export.pumproom.valveOn", 61) / 2.0);
		
	}
	
	public void save() {
		// Integer.MIN_VALUE is the same sentinel ValveObserver uses as its default, so choosing
		// Keiner makes it find no room and skip its run.
		Settings.putInt("export.pumproom.roomid", cmbRoom.getSelectedItem() == null ? Integer.MIN_VALUE : ((IRoom) cmbRoom.getSelectedItem()).getId());
		// Doubles the value and truncates it to int, so 30.5 is stored as 61 and 4.5 as 9. A value
		// between half steps would lose its fraction.
		Settings.putInt("export.pumproom.valveOff", (int) ((Double) cmbTargetOff.getSelectedItem() * 2));
		Settings.putInt("export.pumproom.valveOn", (int) ((Double) cmbTargetOn.getSelectedItem() * 2));
		// Relies on the Integer model from the constructor, because the placeholder strings from
		// initComponents would fail this cast.
		Settings.putInt("export.pumproom.valveStart", (Integer) cmbMinValve.getSelectedItem());
	}

	private void initComponents() {
        cmbMinValve = new JComboBox();
        cmbTargetOff = new JComboBox();
        cmbTargetOn = new JComboBox();
        cmbRoom = new JComboBox();
        // These models are placeholders, and the constructor replaces all four right after
        // initComponents returns.
        cmbMinValve.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        cmbTargetOff.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        cmbTargetOn.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        cmbRoom.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

       GroupLayout layout = new GroupLayout(this);
       this.setLayout(layout);
       // All four combos share one column that stretches with the width of the panel.
       layout.setHorizontalGroup(
           layout.createParallelGroup(GroupLayout.Alignment.LEADING)
           .addGroup(layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                   .addComponent(cmbMinValve, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                   .addComponent(cmbTargetOff, GroupLayout.Alignment.TRAILING, 0, 645, Short.MAX_VALUE)
                   .addComponent(cmbTargetOn, GroupLayout.Alignment.TRAILING, 0, 645, Short.MAX_VALUE)
                   .addComponent(cmbRoom, 0, 645, Short.MAX_VALUE))
               .addContainerGap())
       );
       // Stacks the combos as room, threshold, off target and on target, with related-style
       // spacing between them.
       layout.setVerticalGroup(
           layout.createParallelGroup(GroupLayout.Alignment.LEADING)
           .addGroup(layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(cmbRoom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(cmbMinValve, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(cmbTargetOff, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(cmbTargetOn, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
       );

    }                     
       
}
