/*
 * Builds the settings frame around SettingsContentPanel and acts as its IConfigParent, giving out
 * the connection and handling refresh requests. When the window is closing, the handler saves the
 * settings, lets the page add its cube commands to changeCommands, flushes Settings and then
 * clears the lock, whether saving succeeded or not. Callers can poll isLocked and read
 * getChangeCommands once it returns false.
 */
package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.BuddyConnection;

public class SettingsWindowBuilder implements IConfigParent
{
	public static final Log log = LogFactory.getLog(SettingsWindowBuilder.class);
	private final List<ClientCommand> changeCommands = new LinkedList<ClientCommand>();
	/**
	 * Starts true and is set false only by the closing handler; being atomic, the change is seen
	 * by another thread that polls isLocked.
	 */
	private final     AtomicBoolean     _locked        = new AtomicBoolean(true);
	private final     BuddyConnection   _connection;
	private           JFrame            _frame;
	private           SettingsContentPanel _mainPage;

	public SettingsWindowBuilder(final BuddyConnection connection)
	{
		_connection = connection;
	}

	public JFrame buildFrame()
	{
		_frame = new JFrame("MAX!Buddy :: Einstellungen");
		_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_frame.setIconImages(Icons.APP_LOGO);
		_frame.setSize(800, 700);

		_frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				try
				{
					log.debug("Saving preferences...");
					_mainPage.save();
					_mainPage.saveCube(changeCommands);
					Settings.flush();
				}
				catch (final Exception ex)
				{
					log.error("Error saving preferences: " + ex.getMessage(), ex);
					JOptionPane.showMessageDialog(_frame, "Fehler beim Speichern der Einstellungen: " + ex.getMessage(),
							"Fehler", JOptionPane.ERROR_MESSAGE);
				}

				// Reached even after an error, so a failed save still unlocks.
				_locked.set(false);
			}
		});

		// Called after _frame is created, because init sets the content pane on it.
		init();
		return _frame;
	}

	public boolean isLocked()
	{
		return _locked.get();
	}

	private void init()
	{
		_mainPage = new SettingsContentPanel(this);
		// Cube values are loaded before the stored settings.
		_mainPage.loadCube();
		_mainPage.load();

		final JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(_mainPage);

		_frame.setContentPane(contentPane);
	}

	@Override
	public void requestRefresh()
	{
		// Handles the tab change that SettingsContentPanel fires while it is still being built
		// inside init.
		if (_mainPage == null)
		{
			return;
		}

		// Saves before loading, so the current edits are written first and then read back.
		_mainPage.save();
		_mainPage.load();
	}

	@Override
	public BuddyConnection getConnection()
	{
		return _connection;
	}

	public List<ClientCommand> getChangeCommands()
	{
		// Returns the list field itself, not a copy.
		return changeCommands;
	}
}
