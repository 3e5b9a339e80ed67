package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;

import java.util.List;

import javax.swing.JPanel;

/**
 * Contract for a settings panel: load and save local settings, and read values from or queue
 * commands to the cube.
 */
public interface IConfigurationPanel
{
	/*
	 * Save all unspoken settings.
	 */
	void save();

	/*
	 * Loads the current values from the cube.
	 */
	void loadCube();

	/*
	 * Load values from settings.
	 */
	void load();

	/*
	 * Save values to cube.
	 */
	void saveCube(List<ClientCommand> commands);

	JPanel getPanel();
}
