/*
 * Settings panel for the DWD account. It holds username and password fields, an underlined label
 * that opens the registration page in the desktop browser, and a test button. The button runs the
 * owner provider's credential-based fetch on a background thread and reports the outcome in a
 * dialog. load fills the fields from Settings and decodes the stored password; save writes them
 * back with the password encoded. initComponents must run before the constructor styles the label,
 * because it creates the components.
 */
package org.teltezo.maxbuddy.measurements;

import java.awt.Component;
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.HintPasswordField;
import org.teltezo.maxbuddy.ui.HintTextField;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class DWDConfigPanel extends AbstractConfigurationPanel
{
    public static final Log log = LogFactory.getLog(DWDConfigPanel.class);
    /**
     * The test button calls this provider's updateTemperatures(username, password). A successful
     * test also replaces the provider's sensor list, because the parser publishes its result
     * through update.
     */
    private final DWDMeasurementProvider _owner;

    public DWDConfigPanel(IConfigParent parent, DWDMeasurementProvider owner)
    {
        super(parent);
        _owner = owner;
        // Creates the components. lblAccount is null until this call, so the styling below must
        // come after it.
        initComponents();
        // Derives an underlined copy of the label font and adds a hand cursor, so the label looks
        // and acts like a link.
        Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
        fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        lblAccount.setFont(lblAccount.getFont().deriveFont(fontAttributes));
        lblAccount.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblAccount.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Any failure here, including a desktop without browse support, is only
                    // logged. The user sees no message.
                    Desktop.getDesktop().browse(new URI("http://kunden.dwd.de/gdsRegistration/gdsRegistrationStart.do"));
                } catch (Exception ex) {
                    log.error("Error opening registration link", ex);
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnTest = new JButton();
        txtPassword = new HintPasswordField("Passwort");
        txtUsername = new HintTextField("Benutzername");
        lblAccount = new JLabel();

        btnTest.setText("Testen");
        btnTest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTestActionPerformed(evt);
            }
        });

        lblAccount.setHorizontalAlignment(SwingConstants.CENTER);
        lblAccount.setText("Account einrichten");

        // The label is fixed at 180 pixels and the gap after it stretches, which pushes the test
        // button to the right edge. Both text fields span the full width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblAccount, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 135, Short.MAX_VALUE)
                        .addComponent(btnTest))
                    .addComponent(txtPassword)
                    .addComponent(txtUsername, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(16, 16, 16)
                .addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnTest)
                    .addComponent(lblAccount))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the password and username fields the same height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {txtPassword, txtUsername});

    }// </editor-fold>//GEN-END:initComponents

    private void btnTestActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnTestActionPerformed
        // The inputs are locked while a test runs, so a second test cannot start and the
        // credentials cannot be edited mid-test. The finally block below unlocks them.
        btnTest.setEnabled(false);
        txtUsername.setEnabled(false);
        txtPassword.setEnabled(false);
        // The FTP download and parse run off the event thread, so the UI stays responsive during
        // the network round trip.
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<TemperatureMeasurement> sensors = _owner.updateTemperatures(txtUsername.getText(), new String(txtPassword.getPassword()));
                    // null means the server directory listed no files, and an empty list means no
                    // station rows were parsed. Both count as failure: the exception sends them to
                    // the error dialog.
                    if ( sensors==null || sensors.isEmpty() )
                    {
                        throw new RuntimeException("Keine Wetterstationen gefunden!");
                    }
                    // Dialogs are shown through invokeLater because Swing components must be
                    // touched on the event dispatch thread.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(getParent(), "Test erfolgreich!", "Testergebnis", JOptionPane.INFORMATION_MESSAGE);
                        }
                    });
                } catch (final Throwable t) {
                    log.error("Failed to test sensor", t);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(getParent(), "Fehler " + t.getClass().getSimpleName() + ": " + t.getMessage(), "Testergebnis", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } finally {
                    // Runs on success and on failure, so the controls always become usable again.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            btnTest.setEnabled(true);
                            txtUsername.setEnabled(true);
                            txtPassword.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }//GEN-LAST:event_btnTestActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private JButton btnTest;
    private JLabel lblAccount;
    private JPasswordField txtPassword;
    private JTextField txtUsername;
    // End of variables declaration//GEN-END:variables

    public void load() {
        // Defaults to an empty string, so the field is blank when no username is stored.
        txtUsername.setText(Settings.get("dwd.username", ""));
        // The null default marks "never stored", and only a stored value is decoded. If decoding
        // fails, the failure is logged and the password field keeps its current text.
        String p = Settings.get("dwd.password", null);
        if ( p!=null )
        {
            try {
                txtPassword.setText(Utils.decodePW(p));
            } catch (Exception e) {
                log.error("Error decoding pw ", e);
            }
        }
    }

    public void save() {
        // The username is always stored, even when empty. If encoding the password fails, only the
        // password keeps its previously stored value.
        Settings.put("dwd.username", txtUsername.getText());
        try {
            Settings.put("dwd.password", Utils.encodePW(new String(txtPassword.getPassword())));
        } catch (Exception e) {
            log.error("Error storing password", e);
        }
    }
}
