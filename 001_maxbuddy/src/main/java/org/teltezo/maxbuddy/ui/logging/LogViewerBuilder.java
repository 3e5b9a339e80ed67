/*
 * Builds a log viewer window that lists captured log4j events, filtered by level through four
 * toggle buttons, and can pack the log directory into a zip file. buildFrame creates the frame,
 * init assembles the list, its renderer and the button bar, and refresh rebuilds the list model
 * from LogCapture. A Swing timer started when the window opens and stopped when it closes calls
 * refresh every 500 ms. The level flags are shared between the toggle actions, which write them,
 * and refresh, which reads them, so a toggle change shows up on the next tick rather than at once.
 */
package org.teltezo.maxbuddy.ui.logging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.LogCapture;
import org.teltezo.maxbuddy.UIUtils;
import org.teltezo.maxbuddy.launcher.Launcher;

public class LogViewerBuilder {
	private static final Log log = LogFactory.getLog(LogViewerBuilder.class);
	
	private JFrame _frame;
	
	/**
	 * Level filter flags read by refresh; the defaults must match the selections init gives the
	 * toggles (Debug off, the other three on).
	 */
	private boolean showDebug = false;
	private boolean showInfo = true;
	private boolean showWarn = true;
	private boolean showError = true;
	
	/**
	 * Backing model of the JList; each refresh empties it and refills it with LoggingEvent
	 * elements.
	 */
	private DefaultListModel loggerModel = new DefaultListModel<>();
	
	public JFrame buildFrame() {
		_frame = new JFrame("MAX!Buddy :: Protokoll");
		
		_frame.setIconImages(Icons.APP_LOGO);
		_frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		_frame.setSize(800, 600);
		
		// periodically refresh the list while the window is open
		_frame.addWindowListener(new WindowAdapter() {
			// One timer per frame, created with the listener; it fires on the event dispatch
			// thread, so refresh touches the model there.
			private Timer _timer = new Timer(500, new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					refresh();
				}});
			
			@Override
			public void windowOpened(WindowEvent e) {
				// The guards keep a repeated open or close event from starting or stopping the
				// timer twice.
				if(!_timer.isRunning()) {
					_timer.start();
				}
			}
			@Override
			public void windowClosed(WindowEvent e) {
				if(_timer.isRunning()) {
					_timer.stop();
				}
			}
		});
		
		// init must run after _frame is assigned, because it installs the content pane on it and
		// uses it as the parent of the save dialogs; the following refresh fills the list before
		// the frame is shown.
		init();

		refresh();

		return _frame;
	}
	
	private void refresh() {
		// The list is rebuilt from scratch on every call, keeping the order of getLogging; an
		// event at any level other than the four checked below, such as FATAL, never matches and
		// is never listed.
		loggerModel.clear();
		
		for(LoggingEvent e : LogCapture.getInstance().getLogging()) {
			if((showDebug && Level.DEBUG.equals(e.getLevel()))
					|| (showInfo && Level.INFO.equals(e.getLevel()))
						|| (showWarn && Level.WARN.equals(e.getLevel()))
							|| (showError && Level.ERROR.equals(e.getLevel()))) {
				loggerModel.addElement(e);
			}
		}
	}
	
	private void init() {
		JList lst = new JList<>(loggerModel);
				
		lst.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		lst.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
		// The renderer turns each event into one line, "[time] message", appends "ExceptionClass:
		// message" when a throwable is attached, and colors the background by level.
		lst.setCellRenderer(new DefaultListCellRenderer() {
			private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Passing false for selected and focus keeps selection highlighting from hiding
				// the level colors.
				super.getListCellRendererComponent(list, value, index, false, false);

				if(value instanceof LoggingEvent) {
					LoggingEvent e = (LoggingEvent)value;
					
					// Example: an INFO event with message "Connected" and no throwable renders as
					// "[<medium time>] Connected" on a blue background.
					setText("[" + timeFormat.format(new Date(e.getTimeStamp())) + "] " + e.getMessage().toString());
					
					ThrowableInformation t = e.getThrowableInformation();
					
					if(t != null) {
						setText(getText() + " " + t.getThrowable().getClass().getSimpleName() + ": " + t.getThrowable().getMessage());
					}

					// Only DEBUG sets the foreground explicitly; the other levels keep the
					// foreground set by the superclass call.
					if(Level.DEBUG.equals(e.getLevel())) {
						setBackground(Color.YELLOW);
						setForeground(Color.BLACK);
					} else if(Level.INFO.equals(e.getLevel())) {
						setBackground(Color.BLUE);
					} else if(Level.WARN.equals(e.getLevel())) {
						setBackground(Color.ORANGE);
					} else if(Level.ERROR.equals(e.getLevel())) {
						setBackground(Color.RED);
					}
				}
				
				return this;
			}
		});

		JScrollPane scrl = new JScrollPane(lst);
		
		JPanel selectors = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JToggleButton toggle;
		
		// Each toggle only writes its flag; the list changes on the next timer refresh.
		selectors.add(toggle = new JToggleButton(new AbstractAction("Debug") {

			@Override
			public void actionPerformed(ActionEvent e) {
				showDebug = ((JToggleButton)e.getSource()).isSelected();
			}
			
		}));
		// setSelected fires no action event, so it does not touch showDebug; the field default and
		// this selection must be kept in step by hand.
		toggle.setSelected(false);

		toggle.setMargin(new Insets(5, 10, 5, 10));
		toggle.setFont(UIUtils.FONT_BOLD.deriveFont(16f));
		
		selectors.add(toggle = new JToggleButton(new AbstractAction("Info") {

			@Override
			public void actionPerformed(ActionEvent e) {
				showInfo = ((JToggleButton)e.getSource()).isSelected();
			}
			
		}));
		toggle.setSelected(true);
		
		toggle.setMargin(new Insets(5, 10, 5, 10));
		toggle.setFont(UIUtils.FONT_BOLD.deriveFont(16f));
		
		selectors.add(toggle = new JToggleButton(new AbstractAction("Warnung") {

			@Override
			public void actionPerformed(ActionEvent e) {
				showWarn = ((JToggleButton)e.getSource()).isSelected();
			}
			
		}));
		toggle.setSelected(true);
		
		toggle.setMargin(new Insets(5, 10, 5, 10));
		toggle.setFont(UIUtils.FONT_BOLD.deriveFont(16f));

		selectors.add(toggle = new JToggleButton(new AbstractAction("Fehler") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				showError = ((JToggleButton)e.getSource()).isSelected();
			}
		}));
		toggle.setSelected(true);
		
		toggle.setMargin(new Insets(5, 10, 5, 10));
		toggle.setFont(UIUtils.FONT_BOLD.deriveFont(16f));
		
		selectors.add(new JSeparator(JSeparator.VERTICAL));
		
		JButton btn;
		
		// Save asks for a target file and copies every entry of Launcher.LOG_DIR into a zip
		// archive there.
		selectors.add(btn = new JButton(new AbstractAction("Speichern") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// get a filename to save to
				JOptionPane.showMessageDialog(_frame, "Bitte wählen Sie im folgenden Dialog aus in welchem Verzeichnis "
						+ "das Protokoll gespeichert werden soll.", "Hinweis", JOptionPane.INFORMATION_MESSAGE);
				
				JFileChooser chooser = new JFileChooser();
				
				chooser.setFileFilter(new FileFilter() {
					
					@Override
					public String getDescription() {
						return "MAX!Buddy Protokoll (*.zip)";
					}
					
					@Override
					public boolean accept(File f) {
						return (f.isDirectory() || FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("zip"));
					}
				});
				
				if(chooser.showSaveDialog(_frame) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				
				File out = chooser.getSelectedFile();

				// A missing zip extension is appended, so "log" becomes "log.zip", while "log.ZIP"
				// is kept as it is because the check ignores case.
				if(!FilenameUtils.getExtension(out.getName()).equalsIgnoreCase("zip")) {
					out = new File(out.getAbsolutePath() + ".zip");
				}
				
				ZipOutputStream zos = null;
				
				try {
					zos = new ZipOutputStream(FileUtils.openOutputStream(out));
					
					File dir = Launcher.LOG_DIR;
					
					// Entries are flat and named only by the file name.
					for(File f : dir.listFiles()) {
						zos.putNextEntry(new ZipEntry(f.getName()));
						
						FileInputStream fis = null;
						
						try {
							IOUtils.copy(fis = FileUtils.openInputStream(f), zos);
						} finally {
							// Each input stream is closed before the next entry starts.
							IOUtils.closeQuietly(fis);
						}
					}
					
					zos.flush();
				} catch(Exception ex) {
					log.error("Error storing protocol", ex);
					
					JOptionPane.showMessageDialog(_frame, "Fehler beim Speichern der Protokolldatei: " + ex.getClass() + " - " + ex.getMessage(), 
							"Fehler", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Closing the stream writes the zip's closing records; closeQuietly swallows
					// an error there and accepts a null stream if opening failed.
					IOUtils.closeQuietly(zos);
				}
			}
		}));
		
		btn.setFont(UIUtils.FONT_BOLD.deriveFont(16f));
		
		JPanel contentPane = new JPanel(new BorderLayout());
		
		contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		contentPane.add(selectors, BorderLayout.NORTH);
		// Without a constraint the scroll pane goes to the BorderLayout center and takes the
		// remaining space.
		contentPane.add(scrl);
		
		_frame.setContentPane(contentPane);
	}
}
