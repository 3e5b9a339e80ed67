/*
 * Edits the IPWE connection settings (host, login, polling interval) and stores them in Settings
 * under the "ipwe1." keys through load and save. The Test button sends the values currently typed
 * to the owning provider's fetch method on a background thread. While that runs, every input is
 * disabled. The result is then shown in a dialog, and the inputs are re-enabled on the Swing event
 * thread.
 */
package org.teltezo.maxbuddy.measurements;

import java.awt.EventQueue;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.DurationRenderer;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class IPWEConfigPanel extends AbstractConfigurationPanel {

	public static final Log		log	= LogFactory.getLog( IPWEConfigPanel.class );

	/**
	 * Provider that the Test button fetches through; because its fetch ends by handing the parsed
	 * rows to its own update, a successful test also feeds fresh measurements into it.
	 */
	private final IPWEMeasurementProvider	_owner;
	private javax.swing.JButton		btnTest;
	private javax.swing.JComboBox	cmbInterval;
	private JCheckBox				chkLogin;
	private javax.swing.JPasswordField	txtPassword;
	private javax.swing.JTextField	txtURL;
	private javax.swing.JTextField	txtUsername;

	/**
	 * Creates new form IPWEConfigPanel
	 */
	public IPWEConfigPanel( IConfigParent parent, IPWEMeasurementProvider owner ) {
		super( parent );
		_owner = owner;
		// Must run first because it creates cmbInterval; the model it installs there is
		// overwritten by the lines below.
		initComponents();

		// selectable query intervals
		final DefaultComboBoxModel mdlInterval = new DefaultComboBoxModel();
		// Interval choices in minutes (the provider converts the stored value from MINUTES): 3
		// followed by 5, 10, ... 60, giving 13 entries. They are Integers because save casts the
		// selected item to Integer.
		mdlInterval.addElement( Integer.valueOf( 3 ) );
		for( int i = 5; i <= 60; i += 5 ) {
			mdlInterval.addElement( Integer.valueOf( i ) );
		}
		cmbInterval.setModel( mdlInterval );
		cmbInterval.setRenderer( new DurationRenderer( "Abfrageintervall" ) );
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		txtURL = new org.teltezo.maxbuddy.ui.HintTextField( "Host / IP" );
		btnTest = new javax.swing.JButton();
		txtPassword = new org.teltezo.maxbuddy.ui.HintPasswordField( "Passwort" );
		cmbInterval = new javax.swing.JComboBox();
		txtUsername = new org.teltezo.maxbuddy.ui.HintTextField( "Benutzername" );
		chkLogin = new javax.swing.JCheckBox();

		btnTest.setText( "Testen" );
		btnTest.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent evt ) {
				btnTestActionPerformed( evt );
			}
		} );

		// Overwritten by the constructor's interval model as soon as initComponents returns.
		cmbInterval.setModel( new javax.swing.DefaultComboBoxModel( new String[] { "Item 1", "Item 2", "Item 3", "Item 4" } ) );

		chkLogin.setText( "Anmeldung erforderlich" );
		chkLogin.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent evt ) {
				chkLoginActionPerformed( evt );
			}
		} );

		final javax.swing.GroupLayout layout = new javax.swing.GroupLayout( this );
		this.setLayout( layout );
		layout.setHorizontalGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING ).addGroup( javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap( 0, 0, Short.MAX_VALUE ).addComponent( btnTest ) ).addGroup( layout.createSequentialGroup().addComponent( chkLogin, javax.swing.GroupLayout.PREFERRED_SIZE, 433, javax.swing.GroupLayout.PREFERRED_SIZE ).addGap( 0, 0, Short.MAX_VALUE ) ).addComponent( txtURL, javax.swing.GroupLayout.Alignment.TRAILING ).addComponent( cmbInterval, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addComponent( txtPassword, javax.swing.GroupLayout.Alignment.TRAILING ).addComponent( txtUsername ) ).addContainerGap() ) );
		layout.setVerticalGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addComponent( txtURL, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED ).addComponent( cmbInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE ).addGap( 18, 18, 18 ).addComponent( chkLogin ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED ).addComponent( txtUsername, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED ).addComponent( txtPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED ).addComponent( btnTest ).addContainerGap( javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) ) );
	}

	/**
	 * Enables the credential fields only while login is ticked; the event is never read, so load
	 * can call this with null.
	 */
	private void chkLoginActionPerformed( java.awt.event.ActionEvent evt ) {
		txtUsername.setEnabled( chkLogin.isSelected() );
		txtPassword.setEnabled( chkLogin.isSelected() );
	}

	private void btnTestActionPerformed( java.awt.event.ActionEvent evt ) {

		// Freezes all inputs so the background thread reads stable values and a second test cannot
		// start while one is running.
		btnTest.setEnabled( false );
		txtURL.setEnabled( false );
		txtUsername.setEnabled( false );
		txtPassword.setEnabled( false );
		chkLogin.setEnabled( false );
		cmbInterval.setEnabled( false );

		// The HTTP call runs off the event thread so the dialog stays responsive; every Swing
		// change made from here is posted back with EventQueue.invokeLater.
		new Thread( new Runnable() {

			@Override
			public void run() {
				try {
					if( chkLogin.isSelected() ) {
						// Uses the live field contents rather than the stored, encoded password,
						// so unsaved edits can be tested.
						_owner.updateTemperatures( txtURL.getText() , txtUsername.getText() , new String( txtPassword.getPassword() ) );
					} else {
						// Null credentials make the provider skip Basic authentication entirely.
						_owner.updateTemperatures( txtURL.getText() , null , null );
					}
					// Update successfull
					EventQueue.invokeLater( new Runnable() {

						@Override
						public void run() {
							JOptionPane.showMessageDialog( getParent() ,
										"Test erfolgreich!" ,
										"Testergebnis" ,
										JOptionPane.INFORMATION_MESSAGE );
						}
					} );
				} catch( final Throwable ex ) {
					// Catching Throwable turns any failure into a dialog such as "Fehler
					// IOException: Server returned: ..." instead of killing the thread silently.
					log.error( "Failed to test sensor" , ex );
					EventQueue.invokeLater( new Runnable() {

						@Override
						public void run() {
							JOptionPane.showMessageDialog( getParent() ,
										"Fehler " + ex.getClass().getSimpleName() + ": " + ex.getMessage() ,
										"Testergebnis" ,
										JOptionPane.ERROR_MESSAGE );
						}
					} );
				} finally {
					// Posted last, after the result dialog. The credential fields return to the
					// state the checkbox dictates, as in chkLoginActionPerformed, rather than
					// simply to enabled.
					EventQueue.invokeLater( new Runnable() {

						@Override
						public void run() {
							btnTest.setEnabled( true );
							txtURL.setEnabled( true );
							chkLogin.setEnabled( true );
							txtUsername.setEnabled( chkLogin.isSelected() );
							txtPassword.setEnabled( chkLogin.isSelected() );
							cmbInterval.setEnabled( true );
						}
					} );

				}
			}
		} ).start();

	}

	@Override
	public void load() {
		// Each key falls back to its default when absent. The host default is the literal address
		// shown.
		txtURL.setText( Settings.get( "ipwe1.url" , "192.168.178.25" ) );
		chkLogin.setSelected( Settings.getBoolean( "ipwe1.authenable" , false ) );
		// A programmatic setSelected does not fire the action listener, so the credential fields'
		// enabled state is synced by hand.
		chkLoginActionPerformed( null ); 
		txtUsername.setText( Settings.get( "ipwe1.username" , "" ) );
		// The password is stored encoded. If the key is missing, or decoding fails (which is only
		// logged), the field keeps whatever text it had.
		String p = Settings.get( "ipwe1.password" , null );
		if( p != null ) {
			try {
				txtPassword.setText( Utils.decodePW( p ) );
			} catch( final Exception e ) {
				log.error( "Error decoding pw " , e );
			}
		}
		// An autoboxed Integer, matched by equals against the Integer entries of the model; the
		// default is 3.
		cmbInterval.setSelectedItem( Settings.getInt( "ipwe1.interval" , 3 ) );
	}

	@Override
	public void save() {
		// Every field is written whether or not login is ticked, so credentials survive toggling
		// the checkbox.
		Settings.put( "ipwe1.url" , txtURL.getText() );
		Settings.putBoolean( "ipwe1.authenable" , chkLogin.isSelected() );
		Settings.put( "ipwe1.username" , txtUsername.getText() );
		try {
			// If encoding throws, only the error is logged and the previously stored password
			// stays in Settings.
			Settings.put( "ipwe1.password" , Utils.encodePW( new String( txtPassword.getPassword() ) ) );
		} catch( Exception e ) {
			log.error( "Error storing password" , e );
		}
		// The cast holds only because the constructor's model contains nothing but Integers.
		Settings.putInt( "ipwe1.interval" , (Integer) cmbInterval.getSelectedItem() );
	}
}
