/*
 * Swing settings form for the relay board: it edits the board address, the credentials and, for
 * each of two relays, a switch flag plus the valve openings at which it switches on and off. load
 * copies stored settings into the controls, and save writes them back under the export.ethrly
 * keys, with the password kept in encoded form. The constructor must run initComponents before it
 * installs the real percentage models. A test button queries the board's relay states on a
 * background thread and reports the result in a dialog.
 */
package org.teltezo.maxbuddy.agents;

import java.awt.EventQueue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.connection.ETHRLYConnection;
import org.teltezo.maxbuddy.ui.HintPasswordField;
import org.teltezo.maxbuddy.ui.HintTextField;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.AbstractRenderer;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class ETHRLYConfigPanel extends AbstractConfigurationPanel
{

    /** Logger */
	public static final Log log = LogFactory.getLog(ETHRLYConfigPanel.class);

	/**
	 * All controls are created in initComponents; the four combo boxes receive their real models
	 * in the constructor.
	 */
	private javax.swing.JButton btnTestRelais;
    private javax.swing.JCheckBox chkRelais1;
    private javax.swing.JCheckBox chkRelais2;
    private javax.swing.JComboBox cmbRelais1Start;
    private javax.swing.JComboBox cmbRelais1Stop;
    private javax.swing.JComboBox cmbRelais2Start;
    private javax.swing.JComboBox cmbRelais2Stop;
    private javax.swing.JTextField txtIP;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextField txtUsername;
    /**
     * Creates new form ETHRLYConfigPanel
     * @param parent 
     */
    public ETHRLYConfigPanel(IConfigParent parent)
    {
        super(parent);
        initComponents();
        
        // Each combo box gets its own model because a DefaultComboBoxModel stores the selected
        // item; one shared model would make all four boxes show the same selection.
        DefaultComboBoxModel mdlValvePos1On = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlValvePos2On = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlValvePos1Off = new DefaultComboBoxModel();
        DefaultComboBoxModel mdlValvePos2Off = new DefaultComboBoxModel();
        for (int i = 1; i <= 100; i++)
        {
            // Keeps 31 thresholds: 1 to 10 in steps of 1, then 12 to 20 in steps of 2, then 25 to
            // 100 in steps of 5. For example, 7 and 14 are kept, while 11 (odd, above 10) and 21
            // (not a multiple of 5) are skipped.
            if (i <= 10 || (i <= 20 && i%2==0) || (i > 20 && i%5==0))
            {
                // Stored as Integer so that load can select by an Integer value and save can cast
                // the selection back to Integer.
                Integer v = i;
                mdlValvePos1On.addElement(v);
                mdlValvePos2On.addElement(v);
                mdlValvePos1Off.addElement(v);
                mdlValvePos2Off.addElement(v);
            }
        }
        // Replaces the placeholder model from initComponents; the renderer shows each value with a
        // percent sign (25 as 25%), while the model keeps the plain Integer.
        cmbRelais1Start.setModel(mdlValvePos1On);
        cmbRelais1Start.setRenderer(new AbstractRenderer("Ventilöffnung für Relais EIN") {

            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
        // Same scheme for the threshold at which relay 1 switches off.
        cmbRelais1Stop.setModel(mdlValvePos1Off);
        cmbRelais1Stop.setRenderer(new AbstractRenderer("Ventilöffnung für Relais AUS") {

            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });

        // Relay 2 repeats the relay 1 setup with its own two models.
        cmbRelais2Start.setModel(mdlValvePos2On);
        cmbRelais2Start.setRenderer(new AbstractRenderer("Ventilöffnung für Relais EIN") {

            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
        cmbRelais2Stop.setModel(mdlValvePos2Off);
        cmbRelais2Stop.setRenderer(new AbstractRenderer("Ventilöffnung für Relais AUS") {

            @Override
            protected String getDisplayValue(Object value)
            {
                return value + "%";
            }
        });
    }
    
    @Override
    public void load()
    {
        // Missing keys fall back to an empty address and an empty username.
        txtIP.setText(Settings.get("export.ethrly.address", ""));
        txtUsername.setText(Settings.get("export.ethrly.username", ""));
        // A null default marks an absent password; in that case the password field keeps whatever
        // text it already had.
        String password = Settings.get("export.ethrly.password", null);
        if (password != null)
        {
            try
            {
                // If decoding fails, the error is logged, the password field is left unchanged and
                // the remaining settings still load.
                txtPassword.setText(Utils.decodePW(password));
            }
            catch (Exception e)
            {
                log.error("Error decoding pw ", e);
            }
        }
        // Defaults when keys are missing: both relays off, switch-on threshold 20, switch-off
        // threshold 10.
        chkRelais1.setSelected(Settings.getBoolean("export.ethrly.relais1", false));
        chkRelais2.setSelected(Settings.getBoolean("export.ethrly.relais2", false));
        // setSelectedItem on a non-editable box accepts only a value in the list. A stored 11
        // therefore leaves the previous selection, which is initially the first entry, 1.
        cmbRelais1Start.setSelectedItem(Settings.getInt("export.ethrly.relais1.start", 20));
        cmbRelais2Start.setSelectedItem(Settings.getInt("export.ethrly.relais2.start", 20));
        cmbRelais1Stop.setSelectedItem(Settings.getInt("export.ethrly.relais1.stop", 10));
        cmbRelais2Stop.setSelectedItem(Settings.getInt("export.ethrly.relais2.stop", 10));
    }
    
    @Override
    public void save()
    {
        // Text values are written even when empty.
        Settings.put("export.ethrly.address", txtIP.getText());
        Settings.put("export.ethrly.username", txtUsername.getText());
        try
        {
            // Only the encoded password is stored. If encoding throws, the password key is not
            // written, the error is logged and the remaining settings are still saved.
            Settings.put("export.ethrly.password", Utils.encodePW(new String(txtPassword.getPassword())));
        }
        catch (Exception e)
        {
            log.error("Error storing password", e);
        }
        Settings.putBoolean("export.ethrly.relais1", chkRelais1.isSelected());
        Settings.putBoolean("export.ethrly.relais2", chkRelais2.isSelected());
        // The casts hold because the models contain only Integer values, and a non-empty
        // DefaultComboBoxModel starts with its first item selected, so the selection is never
        // null.
        Settings.putInt("export.ethrly.relais1.start", (Integer) cmbRelais1Start.getSelectedItem());
        Settings.putInt("export.ethrly.relais1.stop", (Integer) cmbRelais1Stop.getSelectedItem());
        Settings.putInt("export.ethrly.relais2.start", (Integer) cmbRelais2Start.getSelectedItem());
        Settings.putInt("export.ethrly.relais2.stop", (Integer) cmbRelais2Stop.getSelectedItem());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        // Every control is created before the layout code below references it.
        cmbRelais1Start = new javax.swing.JComboBox<Object>();
        txtIP = new HintTextField("IP[:Port]");
        chkRelais1 = new javax.swing.JCheckBox();
        cmbRelais1Stop = new javax.swing.JComboBox<Object>();
        chkRelais2 = new javax.swing.JCheckBox();
        cmbRelais2Start = new javax.swing.JComboBox<Object>();
        cmbRelais2Stop = new javax.swing.JComboBox<Object>();
        btnTestRelais = new javax.swing.JButton();
        txtUsername = new HintTextField("Benutzername");
        txtPassword = new HintPasswordField("Passwort");

        // Placeholder items only; the constructor replaces all four combo box models after this
        // method returns.
        cmbRelais1Start.setModel(new javax.swing.DefaultComboBoxModel<Object>(new String[]
        {
            "Item 1", "Item 2", "Item 3", "Item 4"
        }));

        chkRelais1.setText("Relais 1 schalten");

        cmbRelais1Stop.setModel(new javax.swing.DefaultComboBoxModel<Object>(new String[]
        {
            "Item 1", "Item 2", "Item 3", "Item 4"
        }));

        chkRelais2.setText("Relais 2 schalten");

        cmbRelais2Start.setModel(new javax.swing.DefaultComboBoxModel<Object>(new String[]
        {
            "Item 1", "Item 2", "Item 3", "Item 4"
        }));

        cmbRelais2Stop.setModel(new javax.swing.DefaultComboBoxModel<Object>(new String[]
        {
            "Item 1", "Item 2", "Item 3", "Item 4"
        }));

        btnTestRelais.setText("Relais testen");
        // Routes clicks to btnTestRelaisActionPerformed.
        btnTestRelais.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnTestRelaisActionPerformed(evt);
            }
        });

        // Horizontally, every control sits in one column that stretches with the panel, and a
        // flexible leading gap pushes the test button to the right edge.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cmbRelais1Start, 0, 645, Short.MAX_VALUE)
                    .addComponent(txtIP, javax.swing.GroupLayout.DEFAULT_SIZE, 645, Short.MAX_VALUE)
                    .addComponent(chkRelais1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cmbRelais1Stop, 0, 645, Short.MAX_VALUE)
                    .addComponent(cmbRelais2Start, 0, 645, Short.MAX_VALUE)
                    .addComponent(chkRelais2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cmbRelais2Stop, 0, 645, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnTestRelais))
                    .addComponent(txtPassword, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 645, Short.MAX_VALUE)
                    .addComponent(txtUsername))
                .addContainerGap())
        );
        // Vertically, the controls stack in five blocks separated by 18-pixel gaps: address,
        // credentials, relay 1 controls, relay 2 controls, test button.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtIP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(txtUsername, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(chkRelais1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cmbRelais1Start, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmbRelais1Stop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(chkRelais2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cmbRelais2Start, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmbRelais2Stop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(btnTestRelais)
                .addContainerGap())
        );
    }

    /**
     * Disables the panel and then tests on a new thread, so the network call does not block the
     * Swing event thread.
     */
    private void btnTestRelaisActionPerformed(java.awt.event.ActionEvent evt)
    {
    	setEnabled(false);
    	new Thread(new Runnable()
    	{
			@Override
			public void run()
			{
                // Built from the text currently typed, not from saved settings, so the connection
                // can be tested before saving.
                ETHRLYConnection connection = new ETHRLYConnection(txtIP.getText(), txtUsername.getText(), new String(txtPassword.getPassword()));
                try
                {
                	// Any failure, such as an unreachable board, jumps to the catch block, which
                	// logs it and shows an error dialog containing the exception text.
                	final ETHRLYConnection.ETHRLYRelayState state = connection.getRelayStates();
                	
                	// Dialogs are posted to the event thread because Swing components must be used
                	// there; state is final so the inner Runnable can read it.
                	EventQueue.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
		                    JOptionPane.showMessageDialog(ETHRLYConfigPanel.this, "Verbindungstest erfolgreich!\n\nVersorgungsspannung des Boards: " + state.getVoltage() + "V\n" +
		                    		"Zustand Relais 1: " + (state.isRelay1() ? "EIN" : "AUS") + "\nZustand Relais 2: " + (state.isRelay2() ? "EIN" : "AUS"), "Verbindungstest", JOptionPane.INFORMATION_MESSAGE);
						}
					});
                }
                catch (final Exception e)
                {
                	log.error("Connection test failure", e);
                	EventQueue.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
		                    JOptionPane.showMessageDialog(ETHRLYConfigPanel.this, "Fehler beim Test der Verbindung: " + e.toString(), "Fehler", JOptionPane.ERROR_MESSAGE);
						}
					});
                }

                // Queued after the success or error dialog, so the panel is re-enabled once the
                // test ends, whichever way it ended.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setEnabled(true);
                    }
                });
			}
    	}).start();
    }                                              

}
