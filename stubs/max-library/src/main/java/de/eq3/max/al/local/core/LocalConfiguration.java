// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.local.core;

/** Settings of the local cube connection. */
public class LocalConfiguration {

	private int leastCompatibleFirmwareVersion = 0;
	private int latestCubeFirmwareVersion = 0xFFFF;
	private int connectionConnectTimeout = 20000;
	private int connectionSocketTimeout = 30000;

	public LocalConfiguration() {
	}

	/** The cube's TCP port at that address. */
	public int getConnectionPort(String ip) {
		return 62910;
	}

	public int getLeastCompatibleFirmwareVersion() {
		return leastCompatibleFirmwareVersion;
	}

	public int getLatestCubeFirmwareVersion() {
		return latestCubeFirmwareVersion;
	}

	// the settings below are taken and not used by this stand-in

	public void setCubeScanTime(int cubeScanTime) {
	}

	public void setMetadataBlockSize(int metadataBlockSize) {
	}

	public void setInclusionModeTimeoutSeconds(int inclusionModeTimeoutSeconds) {
	}

	public void setConnectionCommandQueueCapacity(int connectionCommandQueueCapacity) {
	}

	public void setLookupServiceEnabled(boolean lookupServiceEnabled) {
	}

	public void setCubeIdleTimeout(long cubeIdleTimeout) {
	}

	/** Milliseconds. */
	public int getConnectionConnectTimeout() {
		return connectionConnectTimeout;
	}

	public void setConnectionConnectTimeout(int connectionConnectTimeout) {
		this.connectionConnectTimeout = connectionConnectTimeout;
	}

	/** Milliseconds. */
	public int getConnectionSocketTimeout() {
		return connectionSocketTimeout;
	}

	public void setConnectionSocketTimeout(int connectionSocketTimeout) {
		this.connectionSocketTimeout = connectionSocketTimeout;
	}
}
