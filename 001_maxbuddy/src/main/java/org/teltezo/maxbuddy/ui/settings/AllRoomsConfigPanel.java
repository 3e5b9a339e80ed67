/*
 * Builds the rooms settings page from the connection's last known state. Each room gets a
 * SingleRoomConfigPanel, which is registered through addSubPanel and wrapped in a titled pane
 * named after the room. The panes are stacked vertically, centred by a FlowLayout wrapper, and put
 * in a scroll pane that fills this panel.
 */
package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.teltezo.maxbuddy.UIUtils;
import org.teltezo.maxbuddy.ui.BuddyTitledPane;
import org.jdesktop.swingx.VerticalLayout;

/**
 * Panel wrapper für die Konfiguration aller Räume: ein SingleRoomConfigPanel je Raum.
 */
public class AllRoomsConfigPanel extends AbstractConfigurationPanel {

    public AllRoomsConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();
    }

    /**
     * Initialisiert alle Panels.
     */
    private void initComponents() {
        final JPanel roomsConfigWrapper = new JPanel(new VerticalLayout(10));
        roomsConfigWrapper.setBorder(new EmptyBorder(10,10,10,10));

        // Gehe durch alle Räume im Haushalt.
        for(final IRoom room : _parent.getConnection().getLastState().getRooms()) {
            final SingleRoomConfigPanel roomConfig = new SingleRoomConfigPanel(_parent, room);
            // The sub-panel is registered before it is wrapped, so it is handled like the other
            // configuration panels even though only the titled pane is added to the layout.
            addSubPanel(roomConfig);
            final BuddyTitledPane titledPane = new BuddyTitledPane(room.getName(), roomConfig);
            titledPane.setTitleFont(UIUtils.FONT_BOLD.deriveFont(16.0f));
            roomsConfigWrapper.add(titledPane);
        }
        // The FlowLayout wrapper keeps the column of rooms at its preferred width instead of
        // stretching it across the viewport.
        final JPanel wrapper = new JPanel(new FlowLayout());
        wrapper.add(roomsConfigWrapper);
        final JScrollPane scrl = new JScrollPane(wrapper);
        scrl.setBorder(new EmptyBorder(5,5,5,5));
        // One page step scrolls 30 pixels and one arrow step scrolls 10.
        scrl.getVerticalScrollBar().setBlockIncrement(30);
        scrl.getVerticalScrollBar().setUnitIncrement(10);
        this.setLayout(new BorderLayout());
        this.add(scrl);
    }

}
