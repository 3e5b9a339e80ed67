/*
 * Edits the HTTP push export settings and lets the user test them live. The constructor builds the
 * widgets and replaces the placeholder combo model with the interval choices. load copies the
 * stored URL and interval from Settings into the widgets, and save writes them back under the same
 * two keys. The test button runs one push over the parent's connection on a worker thread and
 * reports the HTTP outcome in a dialog on the Swing event thread.
 */
package org.teltezo.maxbuddy.agents;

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
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.DurationRenderer;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class HTTPExportConfigPanel extends AbstractConfigurationPanel {
	private final static Log log = LogFactory.getLog(HTTPExportConfigPanel.class);
	
	/**
	 * Holds Integer items once the constructor has replaced its model, and save casts the
	 * selection to Integer.
	 */
	private JComboBox cmbExportInterval;
	private JTextField txtExportURL;
	private JButton btnURLExport;
	
	public HTTPExportConfigPanel(IConfigParent parent) {
		super(parent);	
		initComponents();
		
		// Offers 1 and then steps of 5 up to 60, which makes 13 choices: 1, 5, 10, …, 60. The
		// stored default of 5 is one of them.
		DefaultComboBoxModel mdlPushInterval = new DefaultComboBoxModel();
		mdlPushInterval.addElement(1);
		for (int i = 5 ; i <= 60 ; i+=5)
			mdlPushInterval.addElement(i);
		
		// Must run after initComponents, because that method creates the combo and gives it a
		// throwaway String model.
		cmbExportInterval.setModel(mdlPushInterval);
		cmbExportInterval.setRenderer(new DurationRenderer("Export-Intervall"));
	}
	
	public void load() {
		txtExportURL.setText(Settings.get("export.push.url", ""));
		// Autoboxing to Integer lets the stored value match the model's Integer items by equals.
		cmbExportInterval.setSelectedItem(Settings.getInt("export.push.interval", 5));
	}

	public void save() {
		Settings.put("export.push.url", txtExportURL.getText());
		// Assumes an item is selected, because a null selection cannot be unboxed to int.
		Settings.putInt("export.push.interval", (Integer) cmbExportInterval.getSelectedItem());
	}

	private void initComponents() {
        cmbExportInterval = new JComboBox();
        txtExportURL = new JTextField();
        btnURLExport = new JButton();

        // These entries are placeholders only, and the constructor replaces this model right after
        // initComponents returns.
        cmbExportInterval.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        
        btnURLExport.setText("Testen");
        btnURLExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnURLExportActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The interval combo keeps a fixed width of 350 with an elastic gap after it. The URL
        // field spans the full width, and the test button sits at the right edge with a fixed
        // width of 95.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cmbExportInterval, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 113, Short.MAX_VALUE))
                    .addComponent(txtExportURL)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnURLExport, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Stacks the three widgets from top to bottom with unrelated-style spacing, and the
        // trailing container gap absorbs any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cmbExportInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(txtExportURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnURLExport)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
     
    }                     

    /**
     * Disables the clicked button so a second test cannot start while one is running. Both result
     * paths below re-enable it after their dialog has been shown.
     */
    private void btnURLExportActionPerformed(ActionEvent evt) {                                             
        final JButton button = (JButton) evt.getSource();
        button.setEnabled(false);

        // The push runs off the event thread so the network round trip does not freeze the window.
        new Thread(new Runnable() {
			public void run() {
				HTTPExport export = new HTTPExport();
				
				try {
					// Uses whatever text the URL field holds at this moment, so a URL can be
					// tested before save is called.
					final StatusLine statusLine = export.runPush(_parent.getConnection(), txtExportURL.getText());
					
					// Dialogs and button state are touched only on the Swing event thread, which
					// is why the result is handed back via invokeLater.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							// Only status 200 counts as success. Any other code, including other
							// 2xx codes, is shown together with the full status line.
							if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(button), "Test erfolgreich!", "HTTP POST Test", JOptionPane.INFORMATION_MESSAGE);
							}
							else {
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(button), "HTTP-Server antwortet: " + statusLine, "HTTP POST Test", JOptionPane.INFORMATION_MESSAGE);
							}
							
							button.setEnabled(true);
						}
					});
				}
				catch (final Exception e) {
					// Any failure, also a malformed URL or a missing cube state, is logged with its
					// stack trace. The user sees only the exception class name and message.
					log.error("Http push error", e);
					
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(button), "Test fehlgeschlagen: " + e.getClass().getName() + " - " + e.getMessage(), "HTTP POST Test", JOptionPane.ERROR_MESSAGE);
							button.setEnabled(true);
						}
					});
				}
			}
		}).start();
    }                                            
}
