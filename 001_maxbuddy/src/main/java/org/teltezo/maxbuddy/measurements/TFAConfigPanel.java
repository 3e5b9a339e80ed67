package org.teltezo.maxbuddy.measurements;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Lets the user pick a KlimaLogg history file, typed or chosen through a file dialog, and persists
 * its path under "tfa.file". Every edit of the path field triggers a re-scan: the owner provider
 * parses the file, and its detected sensors with their temperatures are listed in the text area
 * below. Loading a stored path therefore also scans immediately.
 */
public class TFAConfigPanel extends AbstractConfigurationPanel {

	/**
	 * Parses the chosen file and supplies the sensor list that update displays.
	 */
	private final TFAMeasurementProvider	_owner;
	private JButton					btnBrowse;
	private JScrollPane				jScrollPane1;
	private JXTitledSeparator		jXTitledSeparator1;
	private JTextArea				txtDetected;
	private JTextField				txtHistory;


	public TFAConfigPanel( IConfigParent parent, TFAMeasurementProvider owner ) {
		super( parent );
		_owner = owner;
		initComponents();
		// Fires on every edit, including each keystroke and each setText from load or browse. A
		// setText can run update twice, once for an intermediate empty path, which fails isFile
		// and returns early.
		txtHistory.getDocument().addDocumentListener( new DocumentListener() {

			@Override
			public void insertUpdate( DocumentEvent e ) {
				update();
			}

			@Override
			public void removeUpdate( DocumentEvent e ) {
				update();
			}

			@Override
			public void changedUpdate( DocumentEvent e ) {
				update();
			}
		} );
	}

	/**
	 * Does nothing for a path that is not an existing regular file. If the owner's parse returns
	 * false, the previous listing stays.
	 */
	private void update() {
		final File f = new File( txtHistory.getText() );
		if( !f.isFile() ) {
			return; // invalid file
		}
		if( _owner.updateTemperatures( f ) ) {
			// update sensors found
			txtDetected.setText( "Suche sensoren..." );
			// Appends one line per sensor to the heading, for example "\n->Sensor1 = 21.5°C".
			for( final TemperatureMeasurement s : _owner.getSensors() ) {
				txtDetected.setText( txtDetected.getText() + "\n->" + s.getSensorID() + " = " + s.getTemperature() + "°C" );
			}
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		txtHistory = new org.teltezo.maxbuddy.ui.HintTextField( "History-Datei" );
		btnBrowse = new javax.swing.JButton();
		jXTitledSeparator1 = new org.jdesktop.swingx.JXTitledSeparator();
		jScrollPane1 = new javax.swing.JScrollPane();
		txtDetected = new javax.swing.JTextArea();

		btnBrowse.setText( "Durchsuchen" );
		btnBrowse.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent evt ) {
				btnBrowseActionPerformed( evt );
			}
		} );

		jXTitledSeparator1.setTitle( "Gefundene Sensoren" );

		txtDetected.setColumns( 20 );
		txtDetected.setRows( 5 );
		jScrollPane1.setViewportView( txtDetected );

		final javax.swing.GroupLayout layout = new javax.swing.GroupLayout( this );
		this.setLayout( layout );
		layout.setHorizontalGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING ).addComponent( jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 485, Short.MAX_VALUE ).addComponent( jXTitledSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ).addGroup( layout.createSequentialGroup().addComponent( txtHistory ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED ).addComponent( btnBrowse ) ) ).addContainerGap() ) );
		layout.setVerticalGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING ).addGroup( layout.createSequentialGroup().addContainerGap().addGroup( layout.createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE ).addComponent( txtHistory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE ).addComponent( btnBrowse ) ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED ).addComponent( jXTitledSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE ).addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED ).addComponent( jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE ).addContainerGap() ) );
	}

	private void btnBrowseActionPerformed( java.awt.event.ActionEvent evt ) {
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter( new FileFilter() {

			@Override
			public String getDescription() {
				return "KlimaLogg-Datei (KlimaLogg.dat*)";
			}

			@Override
			public boolean accept( File f ) {
				// Directories stay visible for navigation. Any name beginning with "KlimaLogg.dat"
				// matches, so suffixed variants are offered too.
				return f.isDirectory() || f.getName().startsWith( "KlimaLogg.dat" );
			}
		} );

		// Cancelling leaves the path unchanged and triggers no scan.
		if( chooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
			return;
		}
		// Setting the text fires the document listener, which scans the chosen file.
		txtHistory.setText( chooser.getSelectedFile().getAbsolutePath() );

	}

	@Override
	public void load() {
		// The empty default is not a file, so nothing is scanned until a path is set.
		txtHistory.setText( Settings.get( "tfa.file" , "" ) );
	}

	@Override
	public void save() {
		// Only the path is persisted; detected sensors are not stored.
		Settings.put( "tfa.file" , txtHistory.getText() );
	}
}
