/*
 * Builds the window for choosing a MAX!Cube to connect to. A background thread searches the
 * network in two passes and adds each cube it finds to a list. A click on a list entry, a manual
 * address or a stored autoconnect setting leads to connect, which splits an optional ":port" off
 * the address and hands it to connectCube. connectCube swaps in a busy panel and connects on
 * another thread. Callers watch isLocked and read getSelectedConnection: the lock drops on a
 * successful connection or when the window is closed, so an unlocked builder with no connection
 * means the user closed the window.
 */
package org.teltezo.maxbuddy.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.ConnectionUtil;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.UIUtils;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.CubeInfo;
import org.teltezo.maxbuddy.connection.CubeSearch;
import org.jdesktop.swingx.VerticalLayout;

public class LoginWindowBuilder {

	public static final Log log = LogFactory.getLog(LoginWindowBuilder.class);

	/**
	 * Default port for list clicks and typed addresses; the legacy port is only the fallback for
	 * the autoconnect port setting.
	 */
	public static final int DEFAULT_PORT = 62910;
	public static final int DEFAULT_PORT_LEGACY = 80;

	/**
	 * Set only by buildFrame; init, connect and connectCube all use it, so buildFrame must run
	 * first.
	 */
	private JFrame _frame;
	/**
	 * Written by the connect thread and read by the caller's thread, so it is held in an atomic
	 * reference.
	 */
	private final AtomicReference<BuddyConnection> _selectedConnection = new AtomicReference<BuddyConnection>();
	/**
	 * Starts true and is cleared either after a connection is stored or when the window closes.
	 */
	private final AtomicBoolean _locked = new AtomicBoolean(true);

	public JFrame buildFrame() {
		_frame = new JFrame("MAX!Buddy :: Verbindung herstellen");
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_frame.setIconImages(Icons.APP_LOGO);
		_frame.setSize(520, 420);
		_frame.setResizable(false);
		_frame.setLocationRelativeTo(null);
		_frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// With DISPOSE_ON_CLOSE this fires once the frame is disposed, so a caller waiting
				// on the lock is released even without a connection.
				_locked.set(false);
			}
		});

		// The normal content must exist before autoconnect, because connectCube saves the current
		// content pane and puts it back if connecting fails.
		init();

		if (Settings.getBoolean("autoconnect.enabled", false)) {
			// If no host is stored, the null host makes connect ask the user for an address.
			connect(Settings.get("autoconnect.host", null), Settings.getInt("autoconnect.port", DEFAULT_PORT_LEGACY));
		}

		return _frame;
	}

	public BuddyConnection getSelectedConnection() {
		return _selectedConnection.get();
	}

	public boolean isLocked() {
		return _locked.get();
	}

	private void init() {
		JPanel contentPane = new JPanel(new BorderLayout(10, 10));
		contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		// The model holds bare host strings, and descriptionMap maps each host to its display
		// text; both are filled together on the event thread.
		final DefaultComboBoxModel model = new DefaultComboBoxModel();
		final Map<String, String> descriptionMap = new HashMap<String, String>();
		final AtomicBoolean searchActive = new AtomicBoolean(true);

		final JList lst = new JList(model) {
			private final BufferedImage logo = Icons.APP_LOGO.getLast();
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				// The faded logo is drawn only while the list is empty and the search runs. For
				// example, a 300-pixel-wide list and a 100-pixel logo put the logo at x = 150 - 50
				// = 100.
				if (model.getSize() == 0 && searchActive.get()) {
					final Graphics2D g2 = (Graphics2D) g.create();
					g2.setComposite(AlphaComposite.SrcOver.derive(0.5f));
					g2.drawImage(logo, getWidth() / 2 - logo.getWidth() / 2, getHeight() / 2 - logo.getHeight() / 2, null);
					g2.dispose();
				}
			}
		};
		lst.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				setHorizontalAlignment(CENTER);
				// Each host is put into descriptionMap in the same event-thread task that inserts
				// it, so the fallback text is shown only for values that were never added that
				// way.
				if (descriptionMap.containsKey(value)) {
					setText(descriptionMap.get(value));
				} else {
					setText("ERROR");
				}
				return this;
			}
		});
		lst.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the primary button connects, and list entries carry no port, so the default
				// port is used.
				if (e.getButton() != MouseEvent.BUTTON1) return;
				final Object o = lst.getSelectedValue();
				if (o == null) return;

				connect(String.valueOf(o), DEFAULT_PORT);
			}
		});
		lst.setBorder(new EmptyBorder(5, 5, 5, 5));
		lst.setFont(new Font("Verdana", Font.BOLD, 16));
		final JButton btnIPConnect = new JButton(new AbstractAction("Adresse eingeben") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing no address makes connect show the input dialog.
				connect(null, DEFAULT_PORT);
			}
		});
		btnIPConnect.setFont(new Font("Verdana", Font.BOLD, 16));

		final JPanel centerPane = new JPanel(new BorderLayout(0, 10));
		centerPane.add(new JScrollPane(lst));
		centerPane.add(btnIPConnect, BorderLayout.SOUTH);

		contentPane.add(centerPane);

		//
		// Status bar
		//

		final JLabel lblSearch = new JLabel("Suche MAX!Cube...");
		lblSearch.setFont(UIUtils.FONT_BOLD);

		new Thread(new Runnable() {
			@Override
			public void run() {
				int cnt = 0;

				lblSearch.setText("Suche MAX!Cube...");

				// The second, longer pass can find cubes the first one missed; because of the
				// serial check a cube found in both passes counts once, so one cube in the first
				// pass plus that cube and another in the second gives 2.
				cnt += findCube(2000);
				cnt += findCube(5000);

				final int found = cnt;
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						lblSearch.setIcon(null);
						lblSearch.setText(found == 0 ? "Kein MAX!Cube gefunden. Bitte über IP verbinden!" : (found + " MAX!Cube gefunden!"));
					}
				});
				// Clearing the flag and repainting removes the watermark once the search has
				// ended.
				searchActive.set(false);
				lst.repaint();
			}

			// Serials seen so far; only the search thread touches this set.
			Set<String> existingCubes = new TreeSet<String>();

			private int findCube(int timeout) {
				log.debug("findCube(" + timeout + ")");
				int hit = 0;
				try {
					for (final CubeInfo c : CubeSearch.listCubes(timeout)) {
						// Duplicates are detected by serial, while the list stores the host.
						if (!existingCubes.add(c.getSerial())) continue;

						log.debug("Found cube: " + c.getSerial() + " - "
								+ c.getFirmware());
						hit++;

						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								descriptionMap.put(c.getHost(), "MAX!Cube @ " + c.getHost());
								// Each new host goes to the top, so the latest find is listed
								// first.
								model.insertElementAt(c.getHost(), 0);
							}
						});
					}
				} catch (IOException e) {
					// An I/O error ends only this pass; the cubes already counted are still
					// returned.
					log.error("Error finding cube: " + e.getMessage(), e);
				}
				return hit;
			}
		}).start();

		final JPanel statusBar = new JPanel(new VerticalLayout(5));
		statusBar.add(new JSeparator(SwingConstants.HORIZONTAL));
		statusBar.add(lblSearch);

		contentPane.add(statusBar, BorderLayout.SOUTH);

		_frame.setContentPane(contentPane);
	}

	protected void connect(String ip, int port) {
		String connectIP = ip;
		int connectPort = port;
		if (connectIP == null) {
			final int lastPort = Settings.getInt("connect.lastport", DEFAULT_PORT);
			// The suggestion is the last address, with ":port" added only if the last port was not
			// the default. For example, a stored port of 80 gives "address:80"; Cancel returns
			// null and ends the action.
			connectIP = JOptionPane.showInputDialog(_frame, "Bitte die Adresse des MAX!Cube angeben:", Settings.get("connect.lastip", "192.168.178.25") + (lastPort != DEFAULT_PORT ? (":" + lastPort) : ""));
			if (connectIP == null) return;
		}

		// A port inside the text overrides the port argument: "cube:80" connects to "cube" on port
		// 80, even for the autoconnect host.
		if (connectIP.contains(":")) {
			try {
				connectPort = Integer.parseInt(connectIP.substring(connectIP.indexOf(':') + 1));
			} catch (NumberFormatException e) {
				// e.g. "host:" or "host:abc": said instead of ending the action silently
				JOptionPane.showMessageDialog(_frame, "Fehler: Ungültiger Port in \"" + connectIP + "\"", "Fehler", JOptionPane.ERROR_MESSAGE);
				return;
			}
			connectIP = connectIP.substring(0, connectIP.indexOf(':'));
		}

		connectCube(connectIP, connectPort);
	}

	private void connectCube(final String ip, final int port) {
		// The busy panel always shows the faded logo, with the status text at the bottom.
		final JPanel contentPane = new JPanel(new BorderLayout()) {
			private final BufferedImage logo = Icons.APP_LOGO.getLast();
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);

				final Graphics2D g2 = (Graphics2D) g.create();
				g2.setComposite(AlphaComposite.SrcOver.derive(0.5f));
				g2.drawImage(logo, getWidth() / 2 - logo.getWidth() / 2, getHeight() / 2 - logo.getHeight() / 2, null);
				g2.dispose();

			}
		};
		final JLabel lbl = new JLabel("Verbindung herstellen...", SwingConstants.CENTER);
		lbl.setBorder(new EmptyBorder(0, 0, 20, 0));
		contentPane.add(lbl, BorderLayout.SOUTH);

		// Kept so that a failed attempt can restore the search list and the user can try again.
		final Container oldContent = _frame.getContentPane();
		_frame.setContentPane(contentPane);
		_frame.validate();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The connection is stored before the lock is cleared, so a caller that sees
					// the lock drop can already read it.
					_selectedConnection.set(ConnectionUtil.connectCube(ip, port));
					_locked.set(false);
				} catch (final Exception e) {
					log.error("Connection error: " + e.getMessage(), e);
					// Recovery runs on the event thread: the frame is shown and brought to the
					// front, the error appears, and only then is the old content put back.
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							_frame.setVisible(true);
							_frame.toFront();
							JOptionPane.showMessageDialog(_frame, "Fehler: Beim Verbinden ist ein Fehler aufgetreten.\n(" + e.getMessage() + ")\n\n" + "Bitte stellen Sie sicher dass kein anderes Programm auf den MAX!Cube zugreift!", "Fehler", JOptionPane.ERROR_MESSAGE);
							_frame.setContentPane(oldContent);
							_frame.validate();
						}
					});
				}
			}
		}).start();
	}
}
