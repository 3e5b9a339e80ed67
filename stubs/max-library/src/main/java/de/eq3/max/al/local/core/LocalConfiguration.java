// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.local.core;

/** Settings of the local cube connection. */
public class LocalConfiguration {

	public static final int DEFAULT_PORT = 62910;

	private int leastCompatibleFirmwareVersion = 0;
	private int latestCubeFirmwareVersion = 0xFFFF;
	private int cubeScanTime;
	private int metadataBlockSize;
	private int inclusionModeTimeoutSeconds;
	private int connectionCommandQueueCapacity;
	private boolean lookupServiceEnabled;
	private long cubeIdleTimeout;
	private int connectionConnectTimeout = 20000;
	private int connectionSocketTimeout = 30000;

	public LocalConfiguration() {
	}

	/** The cube's TCP port at that address. */
	public int getConnectionPort(String ip) {
		return DEFAULT_PORT;
	}

	public int getLeastCompatibleFirmwareVersion() {
		return leastCompatibleFirmwareVersion;
	}

	public int getLatestCubeFirmwareVersion() {
		return latestCubeFirmwareVersion;
	}

	public void setCubeScanTime(int cubeScanTime) {
		this.cubeScanTime = cubeScanTime;
	}

	public void setMetadataBlockSize(int metadataBlockSize) {
		this.metadataBlockSize = metadataBlockSize;
	}

	public void setInclusionModeTimeoutSeconds(int inclusionModeTimeoutSeconds) {
		this.inclusionModeTimeoutSeconds = inclusionModeTimeoutSeconds;
	}

	public void setConnectionCommandQueueCapacity(int connectionCommandQueueCapacity) {
		this.connectionCommandQueueCapacity = connectionCommandQueueCapacity;
	}

	public void setLookupServiceEnabled(boolean lookupServiceEnabled) {
		this.lookupServiceEnabled = lookupServiceEnabled;
	}

	public void setCubeIdleTimeout(long cubeIdleTimeout) {
		this.cubeIdleTimeout = cubeIdleTimeout;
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
