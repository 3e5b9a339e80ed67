package org.teltezo.maxbuddy.connection;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.IMaxCubeState;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to manage a connection to a single MaxCube class, and wrap the state management 
 * functionality of the library.
 * 
 */
public abstract class BuddyConnection {
	public static final Log log = LogFactory.getLog(BuddyConnection.class);

	/**
	 * Runs on a daemon thread, so this timer alone does not keep the JVM alive. Each connection
	 * instance starts its own timer thread, which close() cancels.
	 */
	protected final Timer _clock = new Timer("BuddyConnection_Clock", true);
	
	/**
	 * The local cached time of the Cube. It is advanced by a simple seconds-ticker on our
	 * side, so it is only an approximation. Read and written only while holding it.
	 */
	protected final Calendar _cubeTime = Calendar.getInstance(); 

	public BuddyConnection() {
		// The first tick comes one second after construction. A fixed rate means delayed ticks are
		// caught up, so the clock does not fall behind because of scheduling lag.
		_clock.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// This runs on the timer thread while callers read _cubeTime from other threads.
				synchronized (_cubeTime) {
					_cubeTime.add(Calendar.SECOND, 1);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Performs a connect operation to the cube defined by this object (the instance performing
	 * the connect).
	 * 
	 * @see #isDisconnectPending()
	 * @see #close()
	 */
	public abstract void connect() throws IOException;

	/**
	 * @return pending status
	 * 
	 * @see #close()
	 */
	public abstract boolean isDisconnectPending();

	/**
	 * @return True if connected, false otherwise
	 */
	public abstract boolean isConnected();

	/**
	 * Returns the locally kept approximation of the internal time of the Cube. This should be
	 * considered inaccurate.
	 * 
	 * @return Approximate time of the cube's internal calendar 
	 */
	public Date getCubeTime() {
		// Returns a new Date snapshot, so callers never see later ticks through it.
		synchronized (_cubeTime) {
			return _cubeTime.getTime();
		}
	}

	/**
	 * @return Last retrieved CubeState
	 */
	public abstract IMaxCubeState getLastState();

	/**
	 * @return Hostname for connection
	 */
	public abstract String getHostname();
	/**
	 * @return Port for connection
	 */
	public abstract int getPort();

	/**
	 * Retrieves the state of the Max Cube (@see IMaxCubeState).
	 * 
	 * @return State of the Max Cube
	 */
	public abstract IMaxCubeState refresh();

	/**
	 * Runs a command blindly through this Cube, without any informed processing.
	 * 
	 * @param clientCommand Command to execute
	 */
	public abstract void execute(ClientCommand clientCommand);

	/**
	 * Called to determine whether the last connect of this cube lies further back than
	 * the given time period.
	 * 
	 * @param timePeriod Amount of time before now
	 * @param unit Time unit for timePeriod
	 * @return True if the last connect is older than the given time period, false otherwise.
	 */
	public abstract boolean isLastConnectOlderThan(long timePeriod, TimeUnit unit);

	/**
	 * Closes the connection.
	 */
	public abstract void close();

	/**
	 * Get the current duty cycle for the connection.
	 * 
	 * @return Current duty cycle
	 */
	public abstract int getDutyCycle();
}
