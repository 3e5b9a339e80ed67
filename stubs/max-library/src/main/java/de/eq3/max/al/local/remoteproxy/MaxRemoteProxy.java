// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.local.remoteproxy;

import de.eq3.max.al.core.cubestate.MaxCubeStateHolder;
import de.eq3.max.al.local.core.LocalConfiguration;
import de.eq3.max.il.local.CubeGateway;

import java.io.IOException;
import java.util.List;

/** Hands radiograms to the gateway and hands the state holder the gateway's airtime status, which follows the cube's latest report. */
public class MaxRemoteProxy {

	private CubeGateway integrationService;
	private MaxCubeStateHolder maxCubeStateHolder;

	public MaxRemoteProxy() {
	}

	public void setIntegrationService(CubeGateway integrationService) {
		this.integrationService = integrationService;
	}

	/** Not used by this stand-in. */
	public void setConfiguration(LocalConfiguration configuration) {
	}

	public void setMaxCubeStateHolder(MaxCubeStateHolder maxCubeStateHolder) {
		this.maxCubeStateHolder = maxCubeStateHolder;
	}

	/** Sends each radiogram; false if the cube refused one. */
	public boolean send(List<byte[]> radiograms) throws IOException {
		boolean ok = true;
		for (byte[] radiogram : radiograms) {
			ok &= integrationService.sendRadiogram(radiogram);
			maxCubeStateHolder.setActualAirtimeStatus(integrationService.getActualAirtimeStatus());
		}
		return ok;
	}
}
