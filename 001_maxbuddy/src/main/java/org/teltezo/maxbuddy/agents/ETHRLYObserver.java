/*
 * Agent that, every 30 seconds while enabled, switches up to two relays on the relay board
 * according to the heating valve openings in the last cube state. runAgent reads the relay states
 * once, then, for each relay enabled in the settings, lets checkDesiredState decide between on,
 * off or no change. ToggleHelper turns that decision into a toggle only when it differs from the
 * state read at the start of the run.
 */
package org.teltezo.maxbuddy.agents;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.IRoom;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.AdvancedHeatingDeviceState;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.ETHRLYConnection;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public class ETHRLYObserver extends AbstractAgent
{
    /** Logger */
	public static final Log log = LogFactory.getLog(ETHRLYObserver.class);

	@Override
    public String getAgentName()
    {
        return "ETH-RLY2";
    }

    @Override
    public IConfigurationPanel getConfigurationPanel(IConfigParent parent)
    {
        return new ETHRLYConfigPanel(parent);
    }

    /**
     * Converts 30 s into the requested unit; tick asks for milliseconds, which gives 30000.
     */
    @Override
    protected long getInterval(TimeUnit unit)
    {
        return unit.convert(30, TimeUnit.SECONDS);
    }

    @Override
    public boolean isEnabled()
    {
        return Settings.getBoolean("export.ethrly.enable", false);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        Settings.putBoolean("export.ethrly.enable", enabled);
    }

    @Override
    public void runAgent(BuddyConnection connection) throws Exception
    {
        IMaxCubeState state = connection.getLastState();

        // Relay states are read once per run; an exception here propagates to tick, which logs it
        // and skips the rest of this run.
        final ETHRLYConnection relayConnection = new ETHRLYConnection();
        ETHRLYConnection.ETHRLYRelayState relayState = relayConnection.getRelayStates();

        if (Settings.getBoolean("export.ethrly.relais1", false))
        {
            // When the threshold keys are missing, both start and stop default to 20 here.
            checkDesiredState(state, Settings.getInt("export.ethrly.relais1.start", 20), Settings.getInt("export.ethrly.relais1.stop", 20), new ToggleHelper(relayState.isRelay1())
            {
                @Override
                protected void toggle()
                {
                    // Toggle errors are logged and swallowed, so the relay 2 check still runs.
                    try
                    {
                        relayConnection.toggleRelay(1);
                    }
                    catch (Exception e)
                    {
                        log.error("Error toggling relay 1", e);
                    }
                }
            });
        }
        if (Settings.getBoolean("export.ethrly.relais2", false))
        {
            checkDesiredState(state, Settings.getInt("export.ethrly.relais2.start", 20), Settings.getInt("export.ethrly.relais2.stop", 20), new ToggleHelper(relayState.isRelay2())
            {
                @Override
                protected void toggle()
                {
                    try
                    {
                        relayConnection.toggleRelay(2);
                    }
                    catch (Exception e)
                    {
                        log.error("Error toggling relay 2", e);
                    }
                }
            });
        }
    }

    /**
     * Switches on when any valve is opened above start, off only when all valves are at or below stop
     */
    private void checkDesiredState(IMaxCubeState state, int start, int stop, ToggleHelper toggle)
    {
        log.debug("checkDesiredState()");
        // Hysteresis example with start 20 and stop 10: valves at 25 and 5 give on; 15 and 5 give
        // neither, so the relay keeps its state; 8 and 10 give off.
        boolean desiredStateOn  = false;
        boolean desiredStateOff = true;
        Iterator<IRoom> rooms = state.getRooms().iterator();
        while (rooms.hasNext())
        {
            IRoom iRoom = rooms.next();
            
            Iterator<IDevice> devices = iRoom.getDevices().iterator();
            while (devices.hasNext())
            {
                IDevice iDevice = devices.next();
                // Only devices whose state is an AdvancedHeatingDeviceState count. With none at
                // all, desiredStateOff stays true and the relay is switched off.
                if (iDevice.getState() instanceof AdvancedHeatingDeviceState)
                {
                    AdvancedHeatingDeviceState advState = (AdvancedHeatingDeviceState) iDevice.getState();
                    
                    int valvePos = advState.getValvePosition();
                    desiredStateOn |= (valvePos > start);
                    if (valvePos > stop)
                        desiredStateOff = false;
                    
                    log.debug(iDevice.getName() + " valve: " + valvePos + " ON: " + desiredStateOn + " OFF: " + desiredStateOff);
                }
            }
        }
        
        // On takes priority when both flags hold, which can only happen when stop exceeds start.
        if (desiredStateOn)
            toggle.set(true);
        else if (desiredStateOff)
            toggle.set(false);
    }
    
    /**
     * Turns a toggle-only relay call into set-to-state. set compares the wanted state with the one
     * captured when the helper was created and calls toggle only on a difference, so setting on
     * twice toggles at most once per run.
     */
    private static abstract class ToggleHelper
    {
        private final boolean _currentState;

        private ToggleHelper(boolean currentState)
        {
            _currentState = currentState;
        }
        
        private void set(boolean on)
        {
            log.debug("ToggleHelper#set("+on+") -> prev: " + _currentState);
            if (on != _currentState)
                toggle();
        }
        
        protected abstract void toggle();
    }
}
