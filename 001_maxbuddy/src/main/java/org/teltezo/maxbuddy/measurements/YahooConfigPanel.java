/*
 * Provides a Swing settings panel for the weather provider, holding a single city ID stored under
 * "yahoo.cityid". load fills the field from the setting, and save writes it back. An underlined
 * label opens the weather website in the desktop browser. The test button calls the owner's
 * updateTemperatures with the city ID as typed, on a background thread, and counts a null or empty
 * list as failure. The constructor styles the label only after initComponents has created it.
 */
package org.teltezo.maxbuddy.measurements;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.HintTextField;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class YahooConfigPanel extends AbstractConfigurationPanel {

    public static final Log log = LogFactory.getLog(YahooConfigPanel.class);
    /**
     * Provider used only by the test button. Its updateTemperatures(String) returns the
     * measurements it found.
     */
    private final YahooMeasurementProvider _owner;
    private JButton btnTest;
    private JLabel lblCityIdSearch;
    private JTextField txtCityID;

    public YahooConfigPanel(IConfigParent parent, YahooMeasurementProvider owner) {
        super(parent);
        _owner = owner;
        initComponents();

        // The underline and the hand cursor make the label look and behave like a link.
        Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        lblCityIdSearch.setFont(lblCityIdSearch.getFont().deriveFont(fontAttributes));
        lblCityIdSearch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblCityIdSearch.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Desktop.browse can throw, e.g. where desktop browsing is unsupported. The
                    // error is only logged, and the user sees nothing.
                    Desktop.getDesktop().browse(new URI("http://weather.yahoo.com/"));
                } catch (Exception ex) {
                    log.error("Error opening registration link", ex);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        btnTest = new javax.swing.JButton();
        txtCityID = new HintTextField("Stadt-ID");
        lblCityIdSearch = new javax.swing.JLabel();

        btnTest.setText("Testen");
        btnTest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTestActionPerformed(evt);
            }
        });

        lblCityIdSearch.setHorizontalAlignment(SwingConstants.CENTER);
        lblCityIdSearch.setText("Stadt-ID suchen");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The label keeps a fixed 180 px width, and the gap after it (preferred 135, growable)
        // pushes the test button to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(txtCityID, GroupLayout.Alignment.TRAILING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(lblCityIdSearch, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
                .addComponent(btnTest)))
                .addContainerGap())
                );
        // Baseline alignment lines up the button text with the label text on one row.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(16, 16, 16)
                .addComponent(txtCityID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnTest)
                .addComponent(lblCityIdSearch))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
    }

    private void btnTestActionPerformed(ActionEvent evt) {
        // Both inputs stay disabled until the test finishes, so it cannot be started twice.
        btnTest.setEnabled(false);
        txtCityID.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the city ID as typed, not the saved one, so an ID can be tried before
                    // saving.
                    List<TemperatureMeasurement> sensors = _owner.updateTemperatures(txtCityID.getText());
                    // A null or empty result is thrown as a RuntimeException, so it takes the same
                    // error path as a network failure and shows "Fehler RuntimeException: Keine
                    // Daten gefunden!".
                    if (sensors == null || sensors.isEmpty()) {
                        throw new RuntimeException("Keine Daten gefunden!");
                    }

                    // Dialogs are queued with invokeLater because this runs on the worker thread.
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
                    // Re-enables the inputs whatever the outcome.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            btnTest.setEnabled(true);
                            txtCityID.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void load() {
        // An unset city ID leaves the field empty, so its hint text shows.
        txtCityID.setText(Settings.get("yahoo.cityid", ""));
    }

    @Override
    public void save() {
        Settings.put("yahoo.cityid", txtCityID.getText());
    }
}
