/*
 * Builds a window that lists the weekly-profile text files in the profile directory, shows each by
 * its ProfileName line, and lets the user import the cube's current state as a new profile, open
 * one in the desktop editor, copy, delete or activate it. buildFrame must run first, because it
 * creates the frame that init fills and that every dialog uses as its parent. updateFiles is the
 * only place that fills the list model and the two maps keyed by file. The renderer, the import
 * name check and getProfileName all read those maps. updateFiles runs at start, after each change,
 * and whenever the renderer meets an unknown or modified file. Activating sends the commands that
 * ProfileUtil derives from the file through the main window builder, and records the profile's
 * name in Settings.
 */
package org.teltezo.maxbuddy.ui;

import de.eq3.max.al.core.command.ClientCommand;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.teltezo.maxbuddy.profile.ProfileUtil;

/**
 * Creates and handles the profile management window.
 */
public class ProfileWindowBuilder {

	private final static Log log = LogFactory.getLog(ProfileWindowBuilder.class);
	
	public static final File PROFILE_PATH = new File(Launcher.DATA_PATH, "profiles0");
	static {
		// Runs when the class loads, so that listFiles and createTempFile have a directory to work
		// in; the result of mkdirs is not checked.
		PROFILE_PATH.mkdirs();
	}
	
	private final MainWindowBuilder _main;	
	private JFrame _frame;	
	private JList _profileList;
	/**
	 * Maps a profile file to the text after ProfileName=, or to an error text if reading failed;
	 * files without a name line have no entry.
	 */
	private final Map<File, String> _descriptionMap = new HashMap<File, String>();
	/**
	 * Maps a profile file to its last-modified time as of the last updateFiles, which the renderer
	 * compares against to spot changes.
	 */
	private final Map<File, Long> _fileAgeMap = new HashMap<File, Long>();

	public ProfileWindowBuilder(MainWindowBuilder main) {
		_main = main;
	}	
	
	/**
	 * Return profile management frame.
	 * @return profile management frame
	 */
	public JFrame buildFrame() {
		// Assigned before init, because init's actions use _frame as the parent of their dialogs.
		_frame = new JFrame("MAX!Buddy :: Profilverwaltung");
		_frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		_frame.setIconImages(Icons.APP_LOGO);
		_frame.setSize(530, 320);
		_frame.setResizable(false);
		_frame.setLocationRelativeTo(null);
		
		init();
		return _frame;
	}
	
	private void init() {
		
		JLabel lbl = new JLabel("Profile verwalten:"); 
		lbl.setFont(new Font("Verdana", Font.BOLD, 14));
		lbl.setBorder(new EmptyBorder(10,20,0,0));
		
		_profileList = new JList();
		_profileList.setBorder(new EmptyBorder(5, 5, 5, 5));
		_profileList.setFont(new Font("Verdana", Font.BOLD, 16));
		_profileList.setCellRenderer(new DefaultListCellRenderer() {			
			@Override
			public Component getListCellRendererComponent(JList list,
			        Object value,
			        int index,
			        boolean isSelected,
			        boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				File f = (File) value;
				
				// Rereads every profile when a file is unknown or its modification time changed,
				// for example after editing it in an external editor. A file without a name is
				// known by its age alone.
				if (!_fileAgeMap.containsKey(value)
					|| _fileAgeMap.get(value) != f.lastModified()) {
					updateFiles();
				}
				
				setText(getProfileName(f));
				
			    return this;
			}
		});
		
		updateFiles();
		
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		final JButton btnImport = new JButton(new AbstractAction("Importieren") {
			public void actionPerformed(ActionEvent e) {
				String input = null;
				// Asks again until the name matches no profile in _descriptionMap; Cancel yields
				// null and ends the action without creating anything.
				while (input==null) {
					input = JOptionPane.showInputDialog(_frame, "Bitte einen Namen für das Profil vergeben:", "Frühschicht");
					if (input == null) {
						return;
					}
					if (_descriptionMap.containsValue(input)) {
						JOptionPane.showMessageDialog(_frame, "Fehler: Ein Profil mit diesem Namen existiert bereits!", "Doppelter Profilname", JOptionPane.ERROR_MESSAGE);
						input = null;
					}
				}
				final String profileName = input;
				
				// Disables this action, and with it the button, while the background thread runs;
				// the finally block re-enables it on the event thread even if writing fails.
				setEnabled(false);
				new Thread(new Runnable() {
				
					public void run() {
						try {
							// Waits half a second before reading the connection's last known
							// state.
							try {Thread.sleep(500);} catch (InterruptedException e1) {}
							
							log.debug("createNewProfile()");
							List<String> profile = ProfileUtil.createNewProfile(_main.getConnection().getLastState());
							List<String> header = new LinkedList<String>();
							header.add("# MAX!Buddy Wochenprofil");
							header.add("");
							header.add("ProfileName=" + profileName);
							// With the name Frühschicht, the file starts with the comment line, an
							// empty line and ProfileName=Frühschicht, followed by the generated
							// lines.
							profile.addAll(0, header);
							try {
								// createTempFile picks a new unique name in the profile directory,
								// so an existing profile is never overwritten; the list refresh
								// then runs on the event thread.
								final File f = File.createTempFile("profile", ".txt", PROFILE_PATH);						
								FileUtils.writeLines(f, "ISO-8859-1", profile);
								EventQueue.invokeLater(new Runnable() {
									public void run() {
										updateFiles();
									}
								});
							} catch (final IOException e) {
								log.error("Profile creation failed: " + e.getMessage(), e);
								EventQueue.invokeLater(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(_frame, "Fehler: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
									}
								});
							}
						} finally {
							EventQueue.invokeLater(new Runnable() {
								public void run() {
									setEnabled(true);
								}
							});
						}
					}
				}).start();
				
				
			}		
		});		
		buttonBar.add(btnImport);
		
		final JButton btnEdit = new JButton(new AbstractAction("Bearbeiten") {
			public void actionPerformed(ActionEvent ae) {
				File f = (File) _profileList.getSelectedValue();
				if (null == f) {
					return;
				}
				
				try {
					Desktop.getDesktop().edit(f);
				} catch (IOException e) {
					log.error("Error launching Desktop: " + e.getMessage(), e);
				}
			}
		});
		buttonBar.add(btnEdit);
		
		final JButton btnCopy = new JButton(new AbstractAction("Kopieren") {
			public void actionPerformed(ActionEvent ae) {
				File f = (File) _profileList.getSelectedValue();
				if (null == f) {
					return;
				}
				
				try {
					List<String> profile = FileUtils.readLines(f, "ISO-8859-1");
					List<String> copy = new LinkedList<String>();
					
					for (String line : profile) {
						// This check ignores leading blanks, but updateFiles only reads lines that
						// begin with the key; ProfileName=Abend becomes ProfileName=Kopie von
						// Abend.
						if (line.trim().startsWith("ProfileName=")) {
							copy.add(line.replace("ProfileName=", "ProfileName=Kopie von "));
						} else {
							copy.add(line);
						}
					}
					
					File temp = File.createTempFile("profile", ".txt", PROFILE_PATH);						
					FileUtils.writeLines(temp, "ISO-8859-1", copy);
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							updateFiles();
						}
					});
				} catch (IOException e) {
					log.error("Profile duplication failed: " + e.getMessage(), e);
					JOptionPane.showMessageDialog(_frame, "Fehler: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
				}				
			}
		});
		buttonBar.add(btnCopy);
		
		final JButton btnDel = new JButton(new AbstractAction("Löschen") {
			public void actionPerformed(ActionEvent e) {
				File f = (File) _profileList.getSelectedValue();
				if (null == f) {
					return;
				}
				
				int decision = JOptionPane.showConfirmDialog(_frame, "Das gewählte Profil wirklich löschen?", "Profil löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (decision != JOptionPane.YES_OPTION) {
					return;
				}
				
				// Registering deleteOnExit first means a file that cannot be deleted now, for
				// example while an editor holds it, is still removed when the JVM exits.
				f.deleteOnExit();
				if (f.delete()) {
					_descriptionMap.remove(f);
					updateFiles();
				} else {
					JOptionPane.showMessageDialog(_frame, "Das gewählte Profil konnte nicht gelöscht werden. Ist es vielleicht noch im Editor geöffnet?",
							"Fehler", JOptionPane.ERROR_MESSAGE);
				}
			}			
		});
		buttonBar.add(btnDel);
		
		final JButton btnActivate = new JButton(new AbstractAction("Aktivieren") {			
			public void actionPerformed(ActionEvent ae) {
				final File f = (File) _profileList.getSelectedValue();
				if (null == f) {
					return;
				}
				
				int decision = JOptionPane.showConfirmDialog(_frame, "Das gewählte Profil auf den MAX!Cube übertragen?", "Profil aktivieren", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (decision != JOptionPane.YES_OPTION) {
					return;
				}			
				
				try {
					// An exception from parsing or executing stops the remaining commands, leaves
					// the frame open and the stored active profile unchanged; this code does not
					// take back commands already sent.
					List<ClientCommand> cmds = ProfileUtil.processProfile(f);
					
					log.debug("Execute " + cmds.size() + " commands on cube...");					
					for (ClientCommand cmd : cmds) {
						_main.executeCommand(cmd);
					}
					
					// Stores the profile's display name as the list shows it, not its file.
					Settings.put("active.profile", getProfileName(f));
					Settings.flush();
					
					_frame.dispose();
				} catch (final Exception e) {
					log.error("Error enabling profile: " + e.getMessage(), e);
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(_frame, "Fehler: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);	
						}
					});
				}
			}
		});
		buttonBar.add(btnActivate);
		// The four buttons that need a selection start disabled and then follow the selection
		// through the listener below.
		btnActivate.setEnabled(false);
		btnDel.setEnabled(false);
		btnEdit.setEnabled(false);
		btnCopy.setEnabled(false);
		
		_profileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while the selection is still being changed.
				if (e.getValueIsAdjusting()) {
					return;
				}
				btnActivate.setEnabled(_profileList.getSelectedValue()!=null);
				btnDel.setEnabled(_profileList.getSelectedValue()!=null);
				btnEdit.setEnabled(_profileList.getSelectedValue()!=null);
				btnCopy.setEnabled(_profileList.getSelectedValue()!=null);
			}		
		});
		
		JLabel dummy = new JLabel(" ");
		dummy.setFont(new Font("Verdana", Font.BOLD, 14));
		
		WindowAdapter repaintList = new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				// Repainting runs the renderer again, which rereads the directory when a profile
				// was changed elsewhere, for example after editing it.
				_profileList.repaint();
			}
			
			@Override
			public void windowStateChanged(WindowEvent e) {
				_profileList.repaint();
			}
		};
		_frame.addWindowListener(repaintList);
		// windowStateChanged (minimised, restored) reaches only a window state listener
		_frame.addWindowStateListener(repaintList);
		
		JScrollPane scrlList = new JScrollPane(_profileList);
		
		JPanel wrapper = new JPanel(new BorderLayout(0,5));
		wrapper.setBorder(new EmptyBorder(10, 10, 10, 10));
		wrapper.add(scrlList, BorderLayout.CENTER);
		wrapper.add(buttonBar, BorderLayout.SOUTH);
		
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(wrapper);
		_frame.setContentPane(contentPane);	
	}
	
	/**
	 * The name the list shows: the profile's ProfileName, or for a file without one its file name.
	 */
	private String getProfileName(File f) {
		return _descriptionMap.containsKey(f) ? _descriptionMap.get(f) : "Unbenanntes Profil [" + f.getName() + "]";
	}
	
	private void updateFiles() {
		_descriptionMap.clear();
		_fileAgeMap.clear();
		List<File> sortedFiles = new LinkedList<File>();
		
		File[] fs = PROFILE_PATH.listFiles();
		if (null != fs && fs.length > 0) {
			for (File f : fs) {
				try {
					// If a file has several ProfileName lines, the last one wins; the name is
					// everything after the first equals sign.
					List<String> lines = FileUtils.readLines(f, "ISO-8859-1");
					for (String line : lines) {
						if (line.startsWith("ProfileName=")) {
							_descriptionMap.put(f, line.substring(line.indexOf('=')+1));
						}
					}
					_fileAgeMap.put(f, f.lastModified());
				} catch (IOException e) {
					log.error("Error parsing profile: " + e.getMessage(), e);
					// An unreadable file still gets a list entry, named by the error text.
					_descriptionMap.put(f, "Fehler: " + e.getMessage());
					_fileAgeMap.put(f, f.lastModified());
				}
				
				sortedFiles.add(f);
			}
		}
		
		// Sorts case-insensitively by profile name; files without a name come last.
		Collections.sort(sortedFiles, new Comparator<File>() {
			public int compare(File o1, File o2) {
				return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(_descriptionMap.get(o1), _descriptionMap.get(o2));
			}
		});
		
		DefaultListModel model = new DefaultListModel();
		for (File f : sortedFiles) {
			model.addElement(f);
		}
		// JList.setModel clears the selection, so the selection listener disables the four buttons
		// again after each refresh.
		_profileList.setModel(model);
	}	
}
