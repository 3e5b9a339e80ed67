/*
 * Runs every 30 seconds against the last known cube state and drives the set-point of one chosen
 * room from the valve openings in all the other rooms. If any heating device elsewhere is open at
 * or above the threshold, the chosen room is put in permanent mode at the on temperature;
 * otherwise it gets the off temperature. All of these values come from the export.pumproom
 * settings written by ValveObserverConfigPanel.
 */
package org.teltezo.maxbuddy.agents;

import de.eq3.max.al.core.command.SetRoomPermanentMode;
import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.AdvancedHeatingDeviceState;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

/**
 * This class observes the valves in the eQ-3 Max environment and switches
 * the thermostat room on or off accordingly.
 */
public class ValveObserver extends AbstractAgent {
	public final static Log log = LogFactory.getLog(ValveObserver.class);

	@Override
	public String getAgentName() {
		return "Thermostat-Schalter";
	}
	
	@Override
	public IConfigurationPanel getConfigurationPanel(IConfigParent configParent) {
		return new ValveObserverConfigPanel(configParent);
	}
	
	@Override
	protected long getInterval(TimeUnit unit) {
		// Converts 30 seconds into the caller's unit, for example 30000 for MILLISECONDS.
		return unit.convert(30, TimeUnit.SECONDS);
	}

	@Override
	public boolean isEnabled() {
		return Settings.getBoolean("export.pumproom.enable", false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		Settings.putBoolean("export.pumproom.enable", enabled);
	}

	@Override
	public void runAgent(BuddyConnection connection) throws Exception {
		IRoom pumpRoom = null;
		IMaxCubeState state = connection.getLastState();
		
		// Loop through rooms and search for correct id
		for (IRoom room : state.getRooms()) {
			// The loop has no break, so if ids repeated, the last match would win. The
			// Integer.MIN_VALUE default means no room has been chosen.
			if (Settings.getInt("export.pumproom.roomid", Integer.MIN_VALUE) == room.getId())
				pumpRoom = room;
		}
		
		if (pumpRoom == null) {
			log.debug("No thermostat room defined");
			return;
		}
		
		// Check if thermostat needs to be switched
		boolean desiredState = false;
		// The chosen room is skipped, so its own valves never count toward the decision.
		for (IRoom room : state.getRooms()) {
			if (room != pumpRoom) {		
				for (IDevice device : room.getDevices()) {
					if (device.getState() instanceof AdvancedHeatingDeviceState) { 
						int valvePosition = ((AdvancedHeatingDeviceState) device.getState()).getValvePosition();
						// The OR latches: once one valve reaches the threshold, the result stays
						// true for the rest of the scan.
						desiredState |= valvePosition >= Settings.getInt("export.pumproom.valveStart", 5);
						log.debug(device.getName() + " valve: " + valvePosition + " - desired thermostat state: " + desiredState);
					}
				}
			}
		}

		// Settings keep temperatures doubled, so 61 / 2.0 gives 30.5. Because 30.5 is not below
		// 30, this branch does not fire again on the next run.
		if (desiredState && pumpRoom.getSetPointTemperature() < 30) {
			log.debug("Thermostat is off, but should be on: enabling");
			connection.execute(new SetRoomPermanentMode(pumpRoom.getId(), Settings.getInt("export.pumproom.valveOn", 61) / 2.0));
		} else if (! desiredState && pumpRoom.getSetPointTemperature() > 5) {
			log.debug("Thermostat is on, but should be off: disabling");
			// With the default of 9, the off target is 4.5, which is not above 5, so this command
			// is sent only while the set-point still exceeds 5.
			connection.execute(new SetRoomPermanentMode(pumpRoom.getId(), Settings.getInt("export.pumproom.valveOff", 9) / 2.0));
		}
	}
}
