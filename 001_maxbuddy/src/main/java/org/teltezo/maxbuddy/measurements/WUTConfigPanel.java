/*
 * Provides a Swing settings panel for the HTTP thermometer provider, holding a host field and a
 * poll interval in minutes. load fills the fields from the "wut.host" and "wut.interval" settings,
 * and save writes them back. The test button runs a fetch against the host as typed on a
 * background thread, then reports success or the exception in a dialog. The constructor builds the
 * components first and then replaces the combo box's placeholder model.
 */
package org.teltezo.maxbuddy.measurements;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.HintTextField;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.DurationRenderer;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class WUTConfigPanel extends AbstractConfigurationPanel {

    public static final Log log = LogFactory.getLog(WUTConfigPanel.class);
    /**
     * Provider used by the test button. Its updateTemperatures(String) fetches, parses and passes
     * the reading to update.
     */
    private final WUTMeasurementProvider _owner;
    private JButton btnTest;
    private JComboBox cmbInterval;
    private JTextField txtURL;

    public WUTConfigPanel(IConfigParent parent, WUTMeasurementProvider owner) {
        super(parent);
        _owner = owner;

        initComponents();

        // Must follow initComponents, which creates cmbInterval. Adds the 12 Integer entries 5,
        // 10, …, 60, and save relies on them being Integers.
        DefaultComboBoxModel mdlInterval = new DefaultComboBoxModel();
        for (int i = 5; i <= 60; i += 5) {
            mdlInterval.addElement(Integer.valueOf(i));
        }

        cmbInterval.setModel(mdlInterval);
        // Shows each Integer entry as a duration instead of a bare number.
        cmbInterval.setRenderer(new DurationRenderer("Abfrageintervall"));
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        txtURL = new HintTextField("Host / IP");
        btnTest = new JButton();
        cmbInterval = new JComboBox<>();

        setPreferredSize(new Dimension(500, 150));

        btnTest.setText("Testen");
        btnTest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTestActionPerformed(evt);
            }
        });

        // Placeholder strings, replaced by the Integer model in the constructor.
        cmbInterval.setModel(new DefaultComboBoxModel<String>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(txtURL)
                .addComponent(cmbInterval, GroupLayout.Alignment.TRAILING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 415, Short.MAX_VALUE)
                .addComponent(btnTest)))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cmbInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnTest)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

        // Gives the combo box and the text field the same height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{cmbInterval, txtURL});

    }

    private void btnTestActionPerformed(ActionEvent evt) {
        // The inputs stay disabled for the whole test, so it cannot be started twice or edited
        // while it runs.
        btnTest.setEnabled(false);
        txtURL.setEnabled(false);
        cmbInterval.setEnabled(false);

        // The HTTP request runs off the event dispatch thread, so the window keeps repainting
        // during a slow or hanging connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the host as currently typed, not the saved setting, so a host can be
                    // tested before it is saved.
                    _owner.updateTemperatures(txtURL.getText());
                    // Dialogs are queued with invokeLater because Swing components must be touched
                    // on the event dispatch thread.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(getParent(), "Test erfolgreich!", "Testergebnis", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                } catch (final Throwable t) {
                    log.error("Failed to test sensor", t);
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(getParent(), "Fehler " + t.getClass().getSimpleName() + ": " + t.getMessage(), "Testergebnis", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } finally {
                    // Re-enables the inputs on success and on failure alike.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            btnTest.setEnabled(true);
                            txtURL.setEnabled(true);
                            cmbInterval.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void load() {
        txtURL.setText(Settings.get("wut.host", ""));
        // The stored value is matched against the Integer entries, e.g. 15 selects the third
        // entry.
        cmbInterval.setSelectedItem(Settings.getInt("wut.interval", 5));
    }

    @Override
    public void save() {
        Settings.put("wut.host", txtURL.getText());
        // The cast holds because the constructor filled the model with Integers only.
        Settings.putInt("wut.interval", (Integer) cmbInterval.getSelectedItem());
    }
}
