/*
 * A Swing settings panel for the file export: export interval, target CSV path, and an optional
 * program to launch after each export. The constructor builds the widgets, then replaces the
 * interval combo's placeholder model. load copies Settings into the widgets, and save writes them
 * back under the same export.* keys that FileExport reads. The two browse buttons only fill the
 * text fields; nothing is stored until save runs. The export.enable flag is not handled here.
 */
package org.teltezo.maxbuddy.agents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.DurationRenderer;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;

public class FileExportConfigPanel extends AbstractConfigurationPanel
{
	private JButton btnBrowseExportFile;
	private JButton btnBrowseExportProgram;
	private JCheckBox chkLaunchAfterExport;
	private JComboBox cmbExportInterval;
	private JTextField txtExecuteAfterExport;
	private JTextField txtExportFile;

	public FileExportConfigPanel( IConfigParent parent )
	{
		super( parent );
		initComponents();

		// This must run after initComponents, because that method creates cmbExportInterval and
		// fills it with placeholder items.
		DefaultComboBoxModel mdlFileInterval = new DefaultComboBoxModel();
		
		// choice: 1, 5, 10, 15...60
		mdlFileInterval.addElement( 1 );
		// Adds 5, 10, ... 60, so together with the 1 added above the list holds 13 minute values.
		for ( int i=5;  i<=60; i+=5 )
		{
			mdlFileInterval.addElement( i );
		}
		// The items are Integer objects, which load selects by value and save casts back to
		// Integer.
		cmbExportInterval.setModel( mdlFileInterval );
		cmbExportInterval.setRenderer( new DurationRenderer("Export-Intervall") );
	}

	@Override
	public void load()
	{
		chkLaunchAfterExport.setSelected( Settings.getBoolean("export.launch.enable", false) );
		txtExportFile.setText( Settings.get("export.file", "") );
		txtExecuteAfterExport.setText( Settings.get("export.launch.file", "") );
		// The stored minutes are boxed to an Integer and matched by equals against the list items.
		// A stored 5 selects the 5 entry, while a value not in the list has no entry to match.
		cmbExportInterval.setSelectedItem( Settings.getInt("export.interval", 5) );
	}
	@Override
	public void save()
	{
		Settings.putBoolean("export.launch.enable", chkLaunchAfterExport.isSelected());
		Settings.put("export.file", txtExportFile.getText());
		Settings.put("export.launch.file", txtExecuteAfterExport.getText());
		// FileExport.getInterval reads this value as minutes, e.g. 15 gives a 15 minute export
		// interval.
		Settings.putInt("export.interval", (Integer)cmbExportInterval.getSelectedItem());
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
  private void initComponents()
	{

		txtExportFile = new JTextField();
		btnBrowseExportFile = new JButton();
		chkLaunchAfterExport = new JCheckBox();
		txtExecuteAfterExport = new JTextField();
		btnBrowseExportProgram = new JButton();
		cmbExportInterval = new JComboBox();

		btnBrowseExportFile.setText("Durchsuchen");
		btnBrowseExportFile.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				btnBrowseExportFileActionPerformed( evt );
			}
		});

		chkLaunchAfterExport.setText("Anschlie\u00dfend dieses Programm starten:");

		btnBrowseExportProgram.setText("Durchsuchen");
		btnBrowseExportProgram.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				btnBrowseExportProgramActionPerformed( evt );
			}
		});

		// A placeholder model; the constructor replaces it with the interval values.
		cmbExportInterval.setModel(new DefaultComboBoxModel(new String[]
		{"Item 1", "Item 2", "Item 3", "Item 4"}));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The left column holds the text fields, the checkbox, and the combo at a fixed preferred
		// width of 350. The browse buttons sit right-aligned in a second column, 18 pixels to the
		// right.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(txtExecuteAfterExport).addComponent(chkLaunchAfterExport).addComponent(txtExportFile).addComponent(cmbExportInterval, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(btnBrowseExportProgram, GroupLayout.Alignment.TRAILING).addComponent(btnBrowseExportFile, GroupLayout.Alignment.TRAILING)).addContainerGap()));

		// Both browse buttons get the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[]
		{btnBrowseExportFile, btnBrowseExportProgram});

		// From the top the rows are: interval, export file with its button, checkbox, program with
		// its button. The last gap can grow to Short.MAX_VALUE, so extra height collects at the
		// bottom.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(cmbExportInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(txtExportFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(btnBrowseExportFile)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(chkLaunchAfterExport).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(txtExecuteAfterExport, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(btnBrowseExportProgram)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		layout.linkSize(SwingConstants.VERTICAL, new Component[]
		{txtExecuteAfterExport, txtExportFile});

		layout.linkSize(SwingConstants.VERTICAL, new Component[]
		{btnBrowseExportFile, btnBrowseExportProgram});

	}

	private void btnBrowseExportFileActionPerformed( ActionEvent evt )
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileFilter()
		{
			@Override
			public String getDescription()
			{
				return "Comma-Separated-Values (*.csv)";
			}
			@Override
			public boolean accept( File f )
			{
				// Directories stay visible so the user can navigate. Files are listed only when
				// their extension is csv in any letter case.
				return f.isDirectory() || FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("csv");
			}
		});
		// Cancel or an error leaves the text field unchanged.
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File f = chooser.getSelectedFile();
		// The extension is appended rather than replaced, e.g. "data" becomes "data.csv" and
		// "data.txt" becomes "data.txt.csv".
		if (!FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("csv"))
		{
			f = new File(f.getAbsolutePath() + ".csv");
		}

		txtExportFile.setText( f.getAbsolutePath() );
	}

	private void btnBrowseExportProgramActionPerformed( ActionEvent evt )
	{
		JFileChooser chooser = new JFileChooser();
		// No filter is set, so any file can be chosen. Its absolute path is stored as the program
		// FileExport starts with the export file as its argument.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

		txtExecuteAfterExport.setText( chooser.getSelectedFile().getAbsolutePath() );
	}
}
