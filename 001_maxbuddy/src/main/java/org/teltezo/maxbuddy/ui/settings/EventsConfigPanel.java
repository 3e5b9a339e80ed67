/*
 * Builds the script settings tab: one row per entry of Scripts.SCRIPTS, each with a checkbox that
 * writes the script's enabled flag and an underlined name label that selects the script. Clicking
 * a name highlights its row, shows the script's description in the read-only text area and sets
 * _activeScript, which the edit and console buttons then act on. Both of those buttons start
 * disabled and are only enabled by that click. The folder button works without a selection.
 * Failures of the desktop calls are logged and reported in a dialog instead of being thrown on.
 */
package org.teltezo.maxbuddy.ui.settings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.scripts.JavaScript;
import org.teltezo.maxbuddy.scripts.Scripts;
import org.jdesktop.swingx.VerticalLayout;

public class EventsConfigPanel extends AbstractConfigurationPanel
{
	private static final Log log = LogFactory.getLog(EventsConfigPanel.class);
	private JButton btnConsole;
	private JButton btnEditScript;
	private JButton btnOpenScriptFolder;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JSeparator jSeparator1;
	private JPanel pnlScriptDetails;
	private JPanel pnlScriptList;
	private JTextArea txtInfo;

	public EventsConfigPanel(final IConfigParent parent)
	{
		super(parent);
		initComponents();

		// Replaces the GroupLayout that initComponents put on the list panel, so rows stack top to
		// bottom with 10 pixel gaps; this must stay after initComponents or the designer layout
		// would be the one in effect.
		pnlScriptList.setLayout(new VerticalLayout(10));
		// Shared by every row's click handler, so one click can clear the highlight of all rows
		// before marking its own.
		final List<JPanel> panels = new LinkedList<JPanel>();

		// Runs before Scripts.SCRIPTS is read; the rows are built only once, here, so the list
		// shown is fixed for the life of this panel.
		Scripts.checkScripts();
		for (final JavaScript script : Scripts.SCRIPTS)
		{
			final JCheckBox chkEnabler = new JCheckBox();
			chkEnabler.setFocusPainted(false);
			chkEnabler.setOpaque(false);
			// The initial tick comes from the script, and each later toggle writes straight back
			// through setEnabled, with no separate save step in this panel.
			chkEnabler.setSelected(script.isEnabled());
			chkEnabler.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					script.setEnabled(chkEnabler.isSelected());
				}
			});

			final JPanel pnl = new JPanel(new BorderLayout());
			pnl.add(chkEnabler, BorderLayout.WEST);
			panels.add(pnl);

			final JLabel lblScriptName = new JLabel(script.getInfo().getName());
			final Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
			fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			// Deriving the font with UNDERLINE_ON, together with the hand cursor, makes the name
			// look like a link; clicking the name, not the checkbox, selects the script.
			lblScriptName.setFont(lblScriptName.getFont().deriveFont(fontAttributes));
			lblScriptName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lblScriptName.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(final MouseEvent e)
				{
					// Every row is made transparent first, so only the clicked row paints a
					// background afterwards.
					for (final JPanel p : panels)
					{
						p.setOpaque(false);
					}
					pnl.setOpaque(true);
					// The highlight is a lighter shade of the row's current background.
					pnl.setBackground(pnl.getBackground().brighter());

					// Repaints the whole panel so that rows whose opacity just changed are redrawn
					// as well.
					EventsConfigPanel.this.repaint();

					// Stored for the button handlers; the buttons are enabled only after this
					// assignment, so a user click on them happens only once a script is set.
					_activeScript = script;
					txtInfo.setText(_activeScript.getInfo().getDescription());
					btnEditScript.setEnabled(true);
					btnConsole.setEnabled(true);
				}
			});

			pnl.add(lblScriptName, BorderLayout.CENTER);
			pnlScriptList.add(pnl);
		}
	}

	private void initComponents()
	{
		this.jSeparator1 = new JSeparator();
		this.jScrollPane1 = new JScrollPane();
		this.pnlScriptList = new JPanel();
		this.pnlScriptDetails = new JPanel();
		this.jScrollPane2 = new JScrollPane();
		this.txtInfo = new JTextArea();
		this.jPanel1 = new JPanel();
		this.btnEditScript = new JButton();
		this.btnConsole = new JButton();
		this.btnOpenScriptFolder = new JButton();

		this.jSeparator1.setOrientation(SwingConstants.VERTICAL);

		this.jScrollPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		this.pnlScriptList.setPreferredSize(new Dimension(200, 100));

		final GroupLayout pnlScriptListLayout = new GroupLayout(this.pnlScriptList);
		this.pnlScriptList.setLayout(pnlScriptListLayout);
		pnlScriptListLayout.setHorizontalGroup(
				pnlScriptListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 358, Short.MAX_VALUE));
		pnlScriptListLayout.setVerticalGroup(
				pnlScriptListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 359, Short.MAX_VALUE));

		this.jScrollPane1.setViewportView(this.pnlScriptList);

		this.pnlScriptDetails.setLayout(new BorderLayout());

		this.jScrollPane2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		// Read-only, wrapped at word boundaries and transparent, so the description reads as part
		// of the panel.
		this.txtInfo.setEditable(false);
		this.txtInfo.setColumns(20);
		this.txtInfo.setLineWrap(true);
		this.txtInfo.setRows(5);
		this.txtInfo.setWrapStyleWord(true);
		this.txtInfo.setOpaque(false);
		this.jScrollPane2.setViewportView(this.txtInfo);

		this.pnlScriptDetails.add(this.jScrollPane2, BorderLayout.CENTER);

		this.jPanel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		// Zero rows with one column stacks the three buttons vertically, one per row, with 10
		// pixel gaps.
		this.jPanel1.setLayout(new GridLayout(0, 1, 0, 10));

		this.btnEditScript.setText("Skript editieren");
		// Stays disabled until a script name is clicked in the list.
		this.btnEditScript.setEnabled(false);
		this.btnEditScript.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				EventsConfigPanel.this.btnEditScriptActionPerformed(evt);
			}
		});
		this.jPanel1.add(this.btnEditScript);

		this.btnConsole.setText("Konsole öffnen");
		this.btnConsole.setEnabled(false);
		this.btnConsole.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				EventsConfigPanel.this.btnConsoleActionPerformed(evt);
			}
		});
		this.jPanel1.add(this.btnConsole);

		this.btnOpenScriptFolder.setText("Skript-Ordner anzeigen");
		this.btnOpenScriptFolder.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				EventsConfigPanel.this.btnOpenScriptFolderActionPerformed(evt);
			}
		});
		this.jPanel1.add(this.btnOpenScriptFolder);

		this.pnlScriptDetails.add(this.jPanel1, BorderLayout.PAGE_END);

		final GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The script list is fixed at 360 pixels wide, while the details panel starts from a
		// preferred 449 and takes any extra width.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.jScrollPane1, GroupLayout.PREFERRED_SIZE, 360, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(this.jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(this.pnlScriptDetails, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE)
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
										.addComponent(this.jScrollPane1)
										.addComponent(this.pnlScriptDetails, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
										.addComponent(this.jSeparator1, GroupLayout.Alignment.LEADING))
								.addContainerGap())
		);
	}

	/**
	 * Script chosen by the last click on a name; null until the first click.
	 */
	private JavaScript _activeScript;

	private void btnEditScriptActionPerformed(final ActionEvent evt)
	{
		// Returns without doing anything when no script has been selected yet.
		if (_activeScript == null)
		{
			return;
		}
		try
		{
			// Opens the script file with the desktop's default application; any exception,
			// including one from getDesktop on a platform without desktop support, ends in the
			// catch below.
			Desktop.getDesktop().open(_activeScript.getScriptFile());
		}
		catch (final Exception e)
		{
			log.error("Error editing file", e);
			JOptionPane.showMessageDialog(this,
					"Fehler: Die Datei konnte nicht zum Bearbeiten geöffnet werden.\n(" + e.getMessage() + ")",
					"Oops", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void btnOpenScriptFolderActionPerformed(final ActionEvent evt)
	{
		try
		{
			// Does not depend on _activeScript, which is why this button is enabled from the
			// start.
			Desktop.getDesktop().open(Launcher.SCRIPT_DIR);
		}
		catch (final Exception e)
		{
			log.error("Error opening directory", e);
			JOptionPane.showMessageDialog(this,
					"Fehler: Das Verzeichnis konnte nicht geöffnet werden.\n(" + e.getMessage() + ")",
					"Oops", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void btnConsoleActionPerformed(final ActionEvent evt)
	{
		// Each click creates a new frame, whose constructor passes itself to the script's
		// setListener; _activeScript is used here without a null check, relying on the button
		// being disabled until a row is clicked.
		final ScriptDebuggerFrame frame = new ScriptDebuggerFrame(_activeScript);
		frame.setSize(640, 480);
		// Centres the console over the window that contains this panel.
		frame.setLocationRelativeTo(SwingUtilities.getWindowAncestor(this));
		frame.setVisible(true);
	}
}
