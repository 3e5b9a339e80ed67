/*
 * Lets the user choose between zero and six virtual rooms and shows one titled configuration panel
 * per chosen room. The count is stored under the settings key virtual.rooms: load selects the
 * stored value and rebuilds the panels, and save writes the selection back before calling the base
 * save. Every change of the combo box, whether by the user or by load, goes through
 * cmbVirtualRoomsActionPerformed. That method discards the shown panels and creates fresh ones,
 * each registered through addSubPanel and filled from the stored settings.
 */
package org.teltezo.maxbuddy.ui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.UIUtils;
import org.teltezo.maxbuddy.ui.BuddyTitledPane;
import org.jdesktop.swingx.VerticalLayout;

public class VirtualRoomConfigPanel extends AbstractConfigurationPanel {

    private JComboBox cmbVirtualRooms;
    private JPanel pnlContents;
    private JLabel jLabel1;

    public VirtualRoomConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();
        // Overrides the GroupLayout from initComponents so the room panes stack vertically with a
        // 10 pixel gap.
        pnlContents.setLayout(new VerticalLayout(10));
        final DefaultComboBoxModel mdlVRooms = new DefaultComboBoxModel();
        for(int i = 0; i <= 6; i++) {
            mdlVRooms.addElement(i);
        }
        // Replaces the placeholder string items set in initComponents; the action handler casts
        // the selection to Integer, so the model must hold Integer values.
        cmbVirtualRooms.setModel(mdlVRooms);
        cmbVirtualRooms.setRenderer(new AbstractRenderer("Raumanzahl") {
            @Override
            protected String getDisplayValue(Object value) {
                // Values come from the model built above, 0 to 6; for example, 1 gives the
                // singular form and 3 the plural.
                final int cnt = (Integer) value;
                if(cnt == 0) return "Keine virtuellen Räume";
                if(cnt == 1) return cnt + " virtueller Raum";
                return cnt + " virtuelle Räume";
            }
        });
    }

    @Override
    public void load() {
        // Autoboxes the stored count, with 0 as fallback; because the combo box is not editable, a
        // stored value outside 0 to 6 leaves the current selection unchanged.
        cmbVirtualRooms.setSelectedItem(Settings.getInt("virtual.rooms", 0));
        // Rebuilds the room panels from whatever is selected now, so they match the loaded count
        // even if selecting it raised no action event.
        cmbVirtualRoomsActionPerformed(null);
    }

    @Override
    public void save() {
        // Writes only the count; the cast holds because the model contains the Integers 0 to 6.
        Settings.putInt("virtual.rooms", (Integer) cmbVirtualRooms.getSelectedItem());
        super.save();
    }

    private void initComponents() {
        cmbVirtualRooms = new JComboBox();
        pnlContents = new JPanel();
        jLabel1 = new JLabel();

        //---- cmbVirtualRooms ----
        cmbVirtualRooms.setModel(new DefaultComboBoxModel(new String[] {
            "Item 1",
            "Item 2",
            "Item 3",
            "Item 4"
        }));
        cmbVirtualRooms.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cmbVirtualRoomsActionPerformed(e);
            }
        });

        //======== pnlContents ========
        {

            GroupLayout pnlContentsLayout = new GroupLayout(pnlContents);
            pnlContents.setLayout(pnlContentsLayout);
            pnlContentsLayout.setHorizontalGroup(
                pnlContentsLayout.createParallelGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
            );
            pnlContentsLayout.setVerticalGroup(
                pnlContentsLayout.createParallelGroup()
                    .addGap(0, 252, Short.MAX_VALUE)
            );
        }

        //---- jLabel1 ----
        jLabel1.setText("Virtuelle Räume können verwendet werden um Außentemperatursensoren anzuzeigen");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup()
                        .addComponent(pnlContents, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup()
                                .addComponent(jLabel1)
                                .addComponent(cmbVirtualRooms, GroupLayout.PREFERRED_SIZE, 370, GroupLayout.PREFERRED_SIZE))
                            .addGap(0, 391, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(cmbVirtualRooms, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(pnlContents, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
        );
    }

    private void cmbVirtualRoomsActionPerformed(ActionEvent evt) {
        // A count of 0 leaves the content area empty; a count of 2 yields panes titled Virtueller
        // Raum 1 and 2, holding panels numbered 1 and 2, since numbering starts at 1.
        final int count = (Integer) cmbVirtualRooms.getSelectedItem();
        // Old panels are removed first, so changing the count never leaves stale panes on screen.
        pnlContents.removeAll();
        for(int i = 1; i <= count; i++) {
            final SingleVirtualRoomConfigPanel panel = new SingleVirtualRoomConfigPanel(this._parent, i);
            final BuddyTitledPane titledPane = new BuddyTitledPane("Virtueller Raum "+i, panel);
            titledPane.setTitleFont(UIUtils.FONT_BOLD.deriveFont(16.0f));
            pnlContents.add(titledPane);
            addSubPanel(panel);
            // fill the new panel with the stored settings
            panel.load();
        }
        // revalidate lays out the new children after removeAll and add, and repaint clears any
        // area left by removed panes.
        pnlContents.revalidate();
        pnlContents.repaint();
        
    }
}
