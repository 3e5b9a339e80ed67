/*
 * Builds a scrollable page with one configuration panel per heating thermostat, grouped under a
 * bold titled pane per room. The rooms and their devices come from the connection's last state,
 * read once in the constructor. Each thermostat panel is both registered through addSubPanel and
 * placed in its room's pane. Rooms without a heating thermostat get no pane.
 */
package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.cubestate.DeviceType;
import de.eq3.max.al.core.cubestate.IDevice;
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
 * Panel wrapper für die Konfiguration der Thermostate.
 */
public class ThermostatsConfigPanel extends AbstractConfigurationPanel {

    public ThermostatsConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();
    }

    /**
     * Initialisiert alle Panels.
     */
    private void initComponents() {
        final JPanel thermostatsConfigWrapper = new JPanel(new VerticalLayout(10));
        thermostatsConfigWrapper.setBorder(new EmptyBorder(10,10,10,10));

        // Gehe durch alle Räume im Haushalt.
        for(final IRoom room : _parent.getConnection().getLastState().getRooms()) {
            // Collects this room's thermostat panels; its component count later decides whether
            // the room appears at all.
            final JPanel roomPanel = new JPanel(new VerticalLayout(10));
            roomPanel.setBorder(new EmptyBorder(10,10,10,10));
            for(final IDevice d : room.getDevices()) {
                if(d.getDeviceType() == DeviceType.HeatingThermostat) { // gefunden! push ins panel.
                    final SingleThermostatConfigPanel thermConfig =
                            new SingleThermostatConfigPanel(_parent, room, d);
                    addSubPanel(thermConfig);
                    roomPanel.add(thermConfig);
                }
            }

            // Titel wird nur erzeugt, wenn thermostate auch im Raum gefunden wurden.
            if(roomPanel.getComponentCount() > 0) {
                final BuddyTitledPane titledPane = new BuddyTitledPane(room.getName(), roomPanel);
                titledPane.setTitleFont(UIUtils.FONT_BOLD.deriveFont(16.0f));
                // note: kein clicklistener.
                thermostatsConfigWrapper.add(titledPane);
            }
        }
        // The FlowLayout wrapper keeps the stacked room panes at their preferred width inside the
        // scroll pane instead of stretching them to the viewport.
        final JPanel wrapper = new JPanel(new FlowLayout());
        wrapper.add(thermostatsConfigWrapper);
        final JScrollPane scrl = new JScrollPane(wrapper);
        scrl.setBorder(new EmptyBorder(5,5,5,5));
        // Arrow and wheel scrolling move 10 pixels, while paging moves 30.
        scrl.getVerticalScrollBar().setBlockIncrement(30);
        scrl.getVerticalScrollBar().setUnitIncrement(10);
        this.setLayout(new BorderLayout());
        this.add(scrl);
    }

}
