// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.local;

import de.eq3.max.al.core.command.ClientCommand;
import de.eq3.max.al.core.cubestate.IMaxCubeState;
import de.eq3.max.al.core.cubestate.MaxCubeStateFactory;
import de.eq3.max.al.core.cubestate.MaxCubeStateHolder;
import de.eq3.max.al.core.radiogram.TransmissionRadiogramBuilder;
import de.eq3.max.al.local.remoteproxy.MaxRemoteProxy;
import de.eq3.max.il.local.CubeGateway;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Reads the cube's state and sends commands through the parts set into its fields. */
public class LocalController {

	private static final Log log = LogFactory.getLog(LocalController.class);

	private CubeGateway cubeGateway;
	private ConnectionWatchDog connectionWatchDog;
	private MaxRemoteProxy remoteProxy;
	private TransmissionRadiogramBuilder radiogramBuilder;
	private MaxCubeStateHolder cubeStateHolder;
	private MaxCubeStateFactory cubeStateFactory;

	public LocalController() {
	}

	/** The held state; built from the held cube lines if there is none yet. */
	public IMaxCubeState cubeState() {
		IMaxCubeState state = cubeStateHolder.getCubeState();
		return state != null ? state : cubeStateFactory.createState();
	}

	/** Asks the cube for its device list and builds a fresh state. */
	public IMaxCubeState getMaxCubeState() throws IOException {
		cubeGateway.requestDeviceList();
		return cubeStateFactory.createState();
	}

	/** Sends each command; failures are logged. */
	public void setClientCommand(List<ClientCommand> commands) {
		for (ClientCommand command : commands) {
			try {
				if (!remoteProxy.send(radiogramBuilder.build(command, cubeState()))) {
					log.warn("Cube refused " + command.getClass().getSimpleName());
				}
			} catch (IOException | RuntimeException e) {
				log.error("Sending " + command.getClass().getSimpleName() + " failed", e);
			}
		}
	}

	public void disconnect() throws IOException {
		cubeGateway.disconnect();
	}
}
