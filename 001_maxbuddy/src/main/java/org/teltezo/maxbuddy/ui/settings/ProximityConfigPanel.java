package org.teltezo.maxbuddy.ui.settings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.teltezo.maxbuddy.proximity.AbstractProximitySensor;
import org.teltezo.maxbuddy.proximity.ProximitySensors;
import org.jdesktop.swingx.VerticalLayout;

/**
 * Lists "Keiner" and every presence sensor as a choice. Choosing one makes it the active sensor
 * and shows its configuration panel on the right.
 */
public class ProximityConfigPanel extends AbstractConfigurationPanel {

    public ProximityConfigPanel(IConfigParent parent) {
        super(parent);
        setLayout(new BorderLayout(10, 10));
        final JPanel pnlSensorList = new JPanel(new VerticalLayout(10));
        final JPanel pnlSensorPanel = new JPanel(new BorderLayout());
        add(pnlSensorList, BorderLayout.WEST);
        add(pnlSensorPanel, BorderLayout.CENTER);

        ButtonGroup group = new ButtonGroup();
        AbstractProximitySensor active = ProximitySensors.getActiveProximitySensor();
        AbstractProximitySensor[] sensors = new AbstractProximitySensor[ProximitySensors.SENSORS.length + 1];
        System.arraycopy(ProximitySensors.SENSORS, 0, sensors, 1, ProximitySensors.SENSORS.length);

        for (final AbstractProximitySensor sensor : sensors) {
            final IConfigurationPanel config = sensor == null ? null : sensor.getConfigurationPanel(_parent);
            // Every sensor's panel is registered, so load and save reach all sensors.
            if (config != null)
                addSubPanel(config);

            final JRadioButton rbSensor = new JRadioButton(sensor == null ? "Keiner" : sensor.getName());
            rbSensor.setFocusPainted(false);
            rbSensor.setOpaque(false);
            rbSensor.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The choice takes effect as soon as it is clicked, not when save() runs.
                    ProximitySensors.setActiveProximitySensor(sensor);
                    pnlSensorPanel.removeAll();
                    if (config != null)
                        pnlSensorPanel.add(config.getPanel());
                    pnlSensorPanel.revalidate();
                    pnlSensorPanel.repaint();
                }
            });
            group.add(rbSensor);
            pnlSensorList.add(rbSensor);

            if (sensor == active) {
                rbSensor.setSelected(true);
                if (config != null)
                    pnlSensorPanel.add(config.getPanel());
            }
        }
    }
}
